/*
 * Shows a non-cancelable headset notice: onCreateDialog inflates the layout, lets initContent
 * start the pulse animation and wire the OK button, then wraps the view in an AlertDialog.
 */
package com.ss.scenes.recorder.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.gigamole.library.PulseView
import com.mcxiaoke.koi.ext.inflate
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.scenes.base.BaseDialogFragment

class HeadsetDialog : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val contentView = context!!.inflate(R.layout.dialog_recorder_headset).apply {
            initContent(this)
        }
        return AlertDialog.Builder(context!!)
                .setView(contentView)
                .setCancelable(false)
                .create()
    }

    private fun initContent(contentView: View) {
        contentView.apply {
            val pulseView = contentView.findViewById<PulseView>(R.id.dialog_base_pulse_view)
            val okButton = contentView.findViewById<View>(R.id.headset_dialog_ok)

            pulseView.startPulse()
            // OK only dismisses; no result or callback is reported to the caller.
            okButton.onClick {
                dismiss()
            }
        }
    }
}
