/*
 * Connects the preview screen's buttons, volume and sync panels, progress bar and MMSB toggle to
 * the SP player, the video preview and the duet video preview. Pausing and resuming always change
 * the player, the UI timer and both previews together. A seek starts when the user releases the
 * progress bar. seekPreview clears the two seeked flags, moves the player and both previews, and,
 * when the camera is enabled, pauses playback and blocks the play and pause buttons.
 * onSeekPerformed ends the seek only after the flags show that every preview involved has
 * finished, and then resumes playback if it was playing before.
 */
package com.ss.scenes.recorder

import android.widget.SeekBar
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.ext.timestamp
import com.mcxiaoke.koi.log.logd
import com.ss.common.extensions.showOrHide
import com.ss.scenes.recorder.manager.StatusPreview
import org.at.sp.SPPlayerWrapper

/**
 * These are top-level variables, so they are shared across RecordManager instances. seekPreview
 * resets both seeked flags to false, and onSeekPerformed does nothing until the flags it needs are
 * true.
 */
var isPreviewVideoSeeked = false
var isDuetVideoSeeked = false
/**
 * While this is true, play and pause clicks are ignored. Only seekPreview sets it to true, and
 * only when the camera is enabled.
 */
var isSeekInProgress = false
/**
 * Set before the pause in seekPreview so that onSeekPerformed knows whether to resume playback
 * afterwards.
 */
var wasPlayingBeforeSeek = false

// ---------------------------------------------------------------------------------------------------------------------
// Preview Fragment UI
// ---------------------------------------------------------------------------------------------------------------------

fun RecordManager.initPreviewUI() {

    recorderFragment?.let { fragment ->

        // Preview control button
        fragment.previewPlayButton?.onClick { if (isSeekInProgress) return@onClick; resumePreview() }
        fragment.previewPauseButton?.onClick { if (isSeekInProgress) return@onClick; pausePreview() }

        fragment.previewVolumeButton?.onClick {
            // Volumes are stored as fractions and scaled by 100, then truncated, so a musicVol of
            // 0.755 sets the progress to 75.
            fragment.musicVolSeekbar?.setProgress((RecordingOutputInfo.getInstance().musicVol * 100).toInt())
            fragment.voiceVolSeekbar?.setProgress((RecordingOutputInfo.getInstance().voiceVol * 100).toInt())
            showOrHidePanel(fragment.volumeBoard, true)
        }

        fragment.previewSyncControlButton?.onClick {
            // The control shows the stored sync with its sign flipped, so a stored sync of 120 is
            // shown as -120.
            fragment.recorderSyncControl?.syncValue = -RecordingOutputInfo.getInstance().sync
            showOrHidePanel(fragment.syncBoard, true)
        }

        // Progress Bar
        fragment.previewProgressSeekbar?.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}
            // lastSeekedTime stays at Long.MAX_VALUE for the whole drag and is replaced by the
            // release timestamp in onStopTrackingTouch.
            override fun onStartTrackingTouch(seekBar: SeekBar?) { StatusPreview.lastSeekedTime = Long.MAX_VALUE }
            override fun onStopTrackingTouch(seekBar: SeekBar?) { StatusPreview.lastSeekedTime = timestamp(); seekPreview(seekBar?.progress ?: 0) }
        })

        // MMSB
        fragment.recorderMmsbContainer?.onClick { fragment.recorderMmsbToggle?.toggle() }
        fragment.recorderMmsbToggle?.let { toggle ->
            toggle.isChecked = RecordingOutputInfo.getInstance().isMmsbEnabled
            toggle.setOnCheckedChangeListener { _, isEnabled ->
                RecordingOutputInfo.getInstance().isMmsbEnabled = isEnabled
                SPPlayerWrapper.changeNeedMMSB(isEnabled)
            }
        }

        // The existing preview is cleared before initVideoPreview sets it up again.
        clearVideoPreview()
        initVideoPreview()
    }
}

fun RecordManager.pausePreview() {
    // 切换按钮
    recorderFragment?.let {
        it.previewPlayButton?.showOrHide(true)
        it.previewPauseButton?.showOrHide(false)
        pauseSP(player = true, recorder = false)
        // After the player pauses, the bar is moved to the player's current position so it shows
        // where playback stopped.
        it.previewProgressSeekbar?.setProgress(SPPlayerWrapper.position().toInt())
        killTimer()
        pauseVideoPreview()
        pauseDuetVideoPreview()
    }
}

fun RecordManager.resumePreview() {
    // 切换按钮
    recorderFragment?.let {
        it.previewPlayButton?.showOrHide(false)
        it.previewPauseButton?.showOrHide(true)
        startSP(player = true, recorder = false)
        StatusPreview.createUiUpdateTimerForPreview()
        startVideoPreview()
        resumeDuetVideoPreview()
    }
}

private fun RecordManager.seekPreview(position: Int) {
    // 重置进度, 等待Seek完成
    isPreviewVideoSeeked = false
    isDuetVideoSeeked = false
    if (mCameraEnabled) {
        isSeekInProgress = true
        // This is read before pausePreview runs, so it records the state from before the seek.
        wasPlayingBeforeSeek = SPPlayerWrapper.playing()
        logd("onSeekProcessed",  "need seek")
        if (wasPlayingBeforeSeek) {
            logd("onSeekProcessed", "need to pause before seek")
            pausePreview()
        }
    } else {
        isSeekInProgress = false
    }

    SPPlayerWrapper.seek(position)
    seekVideoPreview(position)
    seekDuetVideoPreview(position)
}

fun RecordManager.onSeekPerformed() {
    logd("onSeekProcessed", "try to onSeekPerformed")
    // In a solo recording, only the main preview has to finish seeking. In a duet, both previews
    // must have finished before the seek is complete.
    if (isPreviewVideoSeeked && (!RecordingInputInfo.getInstance().isDuet || isDuetVideoSeeked)) {
        logd("onSeekProcessed", "onSeekPerformed")
        StatusPreview.refreshPreviewProgressUI()
        isSeekInProgress = false
        if (wasPlayingBeforeSeek) {
            logd("onSeekProcessed", "onSeekPerformed - resume")
            resumePreview()
        }
    }
}
