/*
 * Shows a non-cancelable low-storage warning and reports through onResolved when it ends.
 * onCreateDialog inflates and wires the layout, then wraps it in an AlertDialog. The OK button and
 * the onCancel override both invoke onResolved.
 */
package com.ss.scenes.recorder.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.gigamole.library.PulseView
import com.mcxiaoke.koi.ext.inflate
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.Pref
import com.ss.scenes.base.BaseDialogFragment

class LowStorageSpaceDialog : BaseDialogFragment() {

    /**
     * Optional callback that runs once the warning is closed, whether by OK or by cancellation.
     */
    var onResolved: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val contentView = context!!.inflate(R.layout.dialog_recorder_low_storage_space).apply {
            initContent(this)
        }
        return AlertDialog.Builder(context!!)
            .setView(contentView)
            .setCancelable(false)
            .create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Covers closing by cancellation, so the caller hears about it the same way as with OK.
        onResolved?.invoke()
    }

    private fun initContent(contentView: View) {
        contentView.apply {
            val pulseView = contentView.findViewById<PulseView>(R.id.dialog_base_pulse_view)
            val okButton = contentView.findViewById<View>(R.id.low_memory_dialog_ok)

            pulseView.startPulse()

            okButton.onClick {
                // Dismisses first, then notifies, so the callback runs while the dialog is already
                // closing.
                dismiss()
                onResolved?.invoke()
            }
        }
    }

}
