/*
 * Shows a contest's playlists from localItems instead of the backend, and reuses
 * PlaylistsRecyclerView for everything else.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

class ContestPlaylistsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : PlaylistsRecyclerView(context, attrs, defStyleAttr) {

    var isOwner = false

    // Items are supplied locally, so they are added only once
    override fun reqFunc() {
        if (fullyLoaded) {
            return
        }

        // The flag is set before adding, so any later call returns early even when localItems is
        // null.
        fullyLoaded = true

        localItems?.let {
            adapter?.addItems(it)
        }
    }
}
