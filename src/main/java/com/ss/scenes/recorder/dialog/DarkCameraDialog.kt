/*
 * Shows a non-cancelable dialog explaining the dark camera mode, built from an inflated layout
 * wrapped in an AlertDialog. onCreateDialog inflates the view, sets the shown flag in Pref and
 * hands the view to initContent, which starts the pulse animation and wires the controls. The FPS
 * switch reads and writes a Pref value and notifies onValueChanged. The don't-show-again checkbox
 * writes the shown flag, so that flag and the FPS setting are the state this dialog shares with
 * the rest of the app.
 */
package com.ss.scenes.recorder.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import com.gigamole.library.PulseView
import com.mcxiaoke.koi.ext.inflate
import com.mcxiaoke.koi.ext.onCheckedChanged
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.Pref
import com.ss.common.layout.DetailsSwitchView
import com.ss.scenes.base.BaseDialogFragment
import com.suke.widget.SwitchButton

class DarkCameraDialog : BaseDialogFragment() {

    /**
     * Called after each FPS switch change, once the new value is already in Pref, so listeners can
     * read Pref directly.
     */
    var onValueChanged: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val contentView = context!!.inflate(R.layout.dialog_recorder_dark_camera_new).apply {
            // Runs on every creation, before any user input; afterwards only the checkbox listener
            // changes this flag.
            Pref.isDarkCameraDialogShowed = true
            initContent(this)
        }
        // The dialog is not cancelable, so back press or an outside tap won't close it; the OK
        // button is the way out.
        return AlertDialog.Builder(context!!)
            .setView(contentView)
            .setCancelable(false)
            .create()
    }

    private fun initContent(contentView: View) {
        contentView.apply {
            val pulseView = contentView.findViewById<PulseView>(R.id.dialog_base_pulse_view)
            val fpsSwitch = contentView.findViewById<DetailsSwitchView>(R.id.dark_camera_dialog_fps_adjustment_switch)
            val dontShowContainer = contentView.findViewById<View>(R.id.dark_camera_dialog_dont_show_again_container)
            val dontShowCheckBox = contentView.findViewById<AppCompatCheckBox>(R.id.dark_camera_dialog_dont_show_again)
            val okButton = contentView.findViewById<View>(R.id.dark_camera_dialog_ok)

            pulseView.startPulse()
            okButton.onClick {
                dismiss()
            }
            fpsSwitch.apply {
                // The initial state is set before the listener is attached, so loading it neither
                // writes back to Pref nor fires onValueChanged.
                isChecked = Pref.isVideoRecorderWithFPSAdjustment
                onCheckedChangeListener = SwitchButton.OnCheckedChangeListener { _, isChecked ->
                    Pref.isVideoRecorderWithFPSAdjustment = isChecked
                    onValueChanged?.invoke()
                }
            }
            // Tapping anywhere in the container toggles the box, and that triggers the checkbox
            // listener below.
            dontShowContainer.onClick {
                dontShowCheckBox.toggle()
            }
            dontShowCheckBox.onCheckedChanged { _, isChecked ->
                Pref.isDarkCameraDialogShowed = isChecked
            }
        }
    }
}
