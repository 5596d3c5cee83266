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
            setPulseIconRes(R.drawable.ic_warning_circle)
            setTitleText("Delete Recording of \"${recording.song?.title}\"")
            setContentText("Are you sure you want to delete this recording of \"${recording.song?.title}\"?")
            setCancelButtonVisible(true)
            setOnCancelClickListener(onCancelClick)
            setOnOkClickListener(onOkClick)
        }
        // No tag is given, so repeated calls stack separate dialogs and none can be looked up by
        // tag.
        dialog.show(fragmentManager, null)
    }

    fun showRecordingUpdatedDialog(fragmentManager: FragmentManager, onOkClick: View.OnClickListener) {
        val dialog = BaseUIDialogFragment()
        dialog.apply {
            setPulseIconRes(R.drawable.ic_record_done)
            setTitleText("Changes saved!")
            setContentText("Your recording info has been updated!")
            setCancelButtonVisible(false)
            // The cancel button is hidden, but its listener is also set to onOkClick, so any
            // cancel click runs the same handler as OK.
            setOnCancelClickListener(onOkClick)
            setOnOkClickListener(onOkClick)
        }
        dialog.show(fragmentManager, null)
    }

}
