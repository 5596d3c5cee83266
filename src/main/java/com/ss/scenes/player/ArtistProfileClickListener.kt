/*
 * Opens the artist profile for the recording's song when a view is clicked, going through the
 * player fragment's activity.
 */
package com.ss.scenes.player

import android.view.View
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.extensions.alert
import com.ss.scenes.common.ArtistProfileFragment

class ArtistProfileClickListener(private val record: RecordingResponse,
                                 private val fragment: PlayerFragment) : (View) -> Unit {
    override fun invoke(p1: View) {
        // A null from newInstanceFromSong skips navigation and shows the alert instead.
        ArtistProfileFragment.newInstanceFromSong(record.song, fragment.rvInfo)?.apply {
            fragment.rvInfo.activity.gotoFragment(this)
        } ?: alert("No artist info")
    }
}
