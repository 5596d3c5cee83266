/*
 * Stateless helpers that set up a BaseUIDialogFragment with an icon, texts, cancel-button
 * visibility and click listeners, then show it. Each call creates and shows a new instance, and
 * the callers' listeners are passed straight through.
 */
package com.ss.scenes.recorder.dialog

import android.view.View
import androidx.fragment.app.FragmentManager
import com.ss.R
import com.ss.common.backend.api.RecordingResponse
import com.ss.scenes.base.BaseUIDialogFragment

object RecordingDialogsManager {

    fun showDeleteDialog(
        fragmentManager: FragmentManager,
        recording: RecordingResponse,
        onCancelClick: View.OnClickListener? = null,
        onOkClick: View.OnClickListener? = null
    ) {
        val dialog = BaseUIDialogFragment()
        dialog.apply {
            pulseIconRes = R.drawable.ic_warning_circle
            // If the song or its title is null, Kotlin string templates insert the text "null"
            // here.
            titleText = "Delete Recording of \"${recording.song?.title}\""
            contentText = "Are you sure you want to delete this recording of \"${recording.song?.title}\"?"
            isCancelButtonVisible = true
            onCancelClickListener = onCancelClick
            onOkClickListener = onOkClick
        }
        // A null tag means the fragment can't be found by tag later, and repeated calls stack
        // separate dialogs.
        dialog.show(fragmentManager, null)
    }

    fun showRecordingUpdatedDialog(fragmentManager: FragmentManager, onOkClick: View.OnClickListener) {
        val dialog = BaseUIDialogFragment()
        dialog.apply {
            pulseIconRes = R.drawable.ic_record_done
            titleText = "Changes saved!"
            contentText = "Your recording info has been updated!"
            isCancelButtonVisible = false
            // Both listeners get the same action, so whichever button the dialog routes to, the
            // outcome is the same.
            onCancelClickListener = onOkClick
            onOkClickListener = onOkClick
        }
        dialog.show(fragmentManager, null)
    }

}
