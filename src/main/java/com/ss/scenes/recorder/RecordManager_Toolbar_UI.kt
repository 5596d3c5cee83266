/*
 * Connects the recorder toolbar's views to RecordManager actions. Each control is looked up by id
 * and skipped if that id is absent. The back, camera-switch, upload and camera on/off buttons
 * start hidden. Camera switching and upload act only in certain record statuses. The camera toggle
 * keeps the button's selected state, mCameraEnabled and its icon in step, rebuilds the action bar
 * and duet views, and refreshes the lyrics guideline after a delay. The mode switch stores the PnP
 * preference and then switches the duet view mode.
 */
package com.ss.scenes.recorder

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.SwitchCompat
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.log.logd
import com.pawegio.kandroid.runDelayedOnUiThread
import com.ss.R
import com.ss.common.Pref
import com.ss.common.extensions.loadImg
import com.ss.scenes.recorder.base.RecordStatus
import com.ss.scenes.recorder.manager.CompatStatusManager

/**
 * Hands back the same container it received; a view missing from the layout leaves that control
 * unwired instead of failing.
 */
fun RecordManager.initToolbarUI(toolbarContainer: ViewGroup): ViewGroup {
    val backButton = toolbarContainer.findViewById<View>(R.id.toolbar_recorder_back)
    if (backButton != null) {
        backButton.visibility = View.INVISIBLE
        backButton.onClick {
            recorderFragment?.rvInfo?.activity?.onBackPressed()
        }
    }

    val camSwitchButton = toolbarContainer.findViewById<View>(R.id.toolbar_recorder_camera_switch)
    if (camSwitchButton != null) {
        camSwitchButton.visibility = View.INVISIBLE
        camSwitchButton.onClick {
            onSwitchCameraClicked()
        }
    }
    val uploadBtn = toolbarContainer.findViewById<View>(R.id.toolbar_recorder_upload)
    if (uploadBtn != null) {
        uploadBtn.visibility = View.INVISIBLE
        uploadBtn.onClick {
            onUploadButtonClicked()
        }
    }
    val videoDisableBtn = toolbarContainer.findViewById<ImageView>(R.id.toolbar_recorder_video_disable)
    if (videoDisableBtn != null) {
        videoDisableBtn.visibility = View.INVISIBLE
        // The selected state mirrors mCameraEnabled at setup, and selected shows ic_camera_on, so
        // the icon starts out matching the camera state.
        videoDisableBtn.isSelected = mCameraEnabled
        videoDisableBtn.loadImg(if (videoDisableBtn.isSelected) R.drawable.ic_camera_on else R.drawable.ic_camera_off)

        videoDisableBtn.onClick {
            // The selection is flipped before onCameraOnOffClicked so it receives the new state;
            // for example, selected true becomes false, the camera is turned off and the icon
            // becomes ic_camera_off.
            videoDisableBtn.isSelected = !videoDisableBtn.isSelected
            onCameraOnOffClicked(videoDisableBtn.isSelected)
            videoDisableBtn.loadImg(
                if (videoDisableBtn.isSelected) R.drawable.ic_camera_on else R.drawable.ic_camera_off
            )
        }
    }
    val modeSwitch = toolbarContainer.findViewById<SwitchCompat>(R.id.recorderModeSwitch)
    if (modeSwitch != null) {
        // The initial checked state is set before the listener is attached, so restoring the saved
        // mode does not trigger switchDuetVideoViewMode.
        modeSwitch.isChecked = Pref.isVideoRecorderInPnPMode
        modeSwitch.setOnCheckedChangeListener { _, it ->
            logd("SquareContainerView", "mode ${Pref.isVideoRecorderInPnPMode} it.isSelected $it")
            // The new mode is stored before the view mode is switched.
            Pref.isVideoRecorderInPnPMode = it
            switchDuetVideoViewMode()
        }
    }
    return toolbarContainer
}

private fun RecordManager.onUploadButtonClicked() {
    // Taps are ignored in every status except Preview.
    if (status == RecordStatus.Preview) {
        CompatStatusManager.statusPreviewUpload()
    }
}

private fun RecordManager.onSwitchCameraClicked() {
    if (status == RecordStatus.Loading ||
        status == RecordStatus.Start ||
        status == RecordStatus.Paused
    ) {
        // Even in a permitted status, the switch is skipped while the camera is disabled.
        if (!mCameraEnabled) return
        switchCamera()
    }
}

private fun RecordManager.onCameraOnOffClicked(selected :Boolean) {
    // The field is updated before the init, enable and UI rebuild calls below run.
    mCameraEnabled = selected

    if (selected) {
        initCameraRecorder()
        enableCamera()
    } else {
        disableCamera()
    }
    initActionBarUI()
    prepareDuetUI()
    initDuetVideoPreviewForRecorder()
    // The guideline refresh waits 300 ms so that it runs after the UI rebuild above.
    runDelayedOnUiThread(300) {
        refreshLyricsGuideline()
    }
}
