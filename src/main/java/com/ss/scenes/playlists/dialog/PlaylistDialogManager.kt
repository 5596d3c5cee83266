/*
 * Builds and shows the playlist confirmation and notice dialogs, each on a fresh
 * BaseUIDialogFragment that is configured and then shown with no tag. The delete and remove
 * dialogs show a cancel button and take optional, separate cancel and OK listeners. The updated
 * and created dialogs hide cancel and set both listeners to the single onOkClick, so either
 * dismissal path runs the same callback.
 */
package com.ss.scenes.playlists.dialog

import android.view.View
import androidx.fragment.app.FragmentManager
import com.ss.R
import com.ss.common.backend.api.PlaylistResponse
import com.ss.common.backend.api.RecordingResponse
import com.ss.scenes.base.BaseUIDialogFragment

object PlaylistDialogManager {
    fun showDeleteDialog(fragmentManager: FragmentManager,
                         playlist: PlaylistResponse,
                         onCancelClick: View.OnClickListener? = null,
                         onOkClick: View.OnClickListener? = null) {
        val fragment = BaseUIDialogFragment()
        fragment.pulseIconRes = R.drawable.ic_warning_circle
        // The title is inserted as is, so a playlist named Mix gives the heading Delete "Mix"
        // Playlist.
        fragment.titleText = "Delete \"${playlist.title}\" Playlist"
        fragment.contentText = "Are you sure you want to delete \"${playlist.title}\" playlist?"
        fragment.isCancelButtonVisible = true
        fragment.onCancelClickListener = onCancelClick
        fragment.onOkClickListener = onOkClick
        // Because the tag is null, the shown dialog cannot be looked up later by tag.
        fragment.show(fragmentManager, null)
    }

    fun showRemoveRecordingDialog(fragmentManager: FragmentManager,
                                  recording: RecordingResponse,
                                  onCancelClick: View.OnClickListener? = null,
                                  onOkClick: View.OnClickListener? = null) {
        val fragment = BaseUIDialogFragment()
        fragment.pulseIconRes = R.drawable.ic_warning_circle
        fragment.titleText = "Remove from Playlist?"
        // When the song or its title is null, the template prints the word null inside the quotes.
        fragment.contentText = "Are you sure you want to remove \"${recording.song?.title}\" from playlist?"
        fragment.isCancelButtonVisible = true
        fragment.onCancelClickListener = onCancelClick
        fragment.onOkClickListener = onOkClick
        fragment.show(fragmentManager, null)
    }

    fun showPlaylistUpdatedDialog(fragmentManager: FragmentManager, onOkClick: View.OnClickListener) {
        val fragment = BaseUIDialogFragment()
        fragment.pulseIconRes = R.drawable.ic_record_done
        fragment.titleText = "Changes saved!"
        fragment.contentText = "Your playlist info has been updated!"
        fragment.isCancelButtonVisible = false
        // The cancel button is hidden, but its listener still points to onOkClick so that any
        // cancel path behaves like OK.
        fragment.onCancelClickListener = onOkClick
        fragment.onOkClickListener = onOkClick
        fragment.show(fragmentManager, null)
    }

    fun showPlaylistCreatedDialog(playlistTitle: String?, fragmentManager: FragmentManager, onOkClick: View.OnClickListener) {
        val fragment = BaseUIDialogFragment()
        fragment.pulseIconRes = R.drawable.ic_record_done
        fragment.titleText = "Playlist Created!"
        // The nested template puts quotes and a trailing space around the title, so Road Trip
        // gives: Your playlist "Road Trip" has been created!
        fragment.contentText = "Your playlist ${"\"" + playlistTitle + "\" "}has been created!"
        fragment.isCancelButtonVisible = false
        fragment.onCancelClickListener = onOkClick
        fragment.onOkClickListener = onOkClick
        fragment.show(fragmentManager, null)
    }
}
