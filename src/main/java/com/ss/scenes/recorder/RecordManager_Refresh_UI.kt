/*
 * Extension functions on RecordManager that match the recorder screen's views to the current
 * RecordStatus. initActionBarUI sets toolbar controls that it finds through the fragment's
 * activity. initContentsUI first hides every content panel and then shows only the ones the
 * current status needs, reading flags from the RecordingInputInfo singleton. Both read status and
 * mCameraEnabled once per call, so the views show those values only as of that call. The last two
 * helpers change single views and return the fragment, or null when there is none.
 */
package com.ss.scenes.recorder

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ss.R
import com.ss.common.Pref
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.showOrHide
import com.ss.scenes.recorder.base.RecordStatus
import com.ss.scenes.recorder.manager.StatusRecording
import com.ss.scenes.recorder.view.MiscUtils

/**
 * Works out each toolbar control's visibility from status before touching any view, then applies
 * all of them in one pass.
 */
fun RecordManager.initActionBarUI() {
    val info = RecordingInputInfo.getInstance()
    // The video toggle and the camera switch use the same rule: they are shown only while Loading
    // or at Start.
    val videoRecording = status == RecordStatus.Loading || status == RecordStatus.Start
    val cameraSwitch = status == RecordStatus.Loading || status == RecordStatus.Start
    val upload = status == RecordStatus.Preview
    // The mode switch and its title need the camera on, a duet, status Start, and a duet that is
    // not audio-only. A null openDuet counts as not audio-only, because null != true is true.
    val hidden = mCameraEnabled && info.isDuet && info.openDuet?.isAudioOnly != true && status == RecordStatus.Start
    // Back is hidden while Uploading, and while Recording unless Pref.disablePause is set.
    val backHidden = status == RecordStatus.Uploading || (status == RecordStatus.Recording && !Pref.disablePause)
    recorderFragment?.apply {
        // Every lookup is null-safe, so an id missing from the current layout is skipped.
        activity?.let {
            it.findViewById<View>(R.id.toolbar_recorder_back)?.showOrHide(!backHidden, false)
            it.findViewById<TextView>(R.id.toolbar_recorder_title)?.apply {
                val isLand = MiscUtils.isOrientationLandscape(context)
                // The title is transparent while Recording in landscape, dark gray while Recording
                // in portrait, and white in every other status.
                val colorResId = if (status == RecordStatus.Recording) {
                    if (isLand) R.color.ss_transparent else R.color.ss_gray_dark
                } else R.color.ss_white
                setTextColor(ContextCompat.getColor(this.context, colorResId))
                text = RecordingInputInfo.getInstance().song.title
            }
            it.findViewById<View>(R.id.toolbar_recorder_camera_switch)?.showOrHide(cameraSwitch, false)
            it.findViewById<View>(R.id.toolbar_recorder_video_disable)?.showOrHide(videoRecording, false)
            it.findViewById<View>(R.id.toolbar_recorder_upload)?.showOrHide(upload, false)
            it.findViewById<View>(R.id.recorderModeSwitch)?.showOrHide(hidden, false)
            it.findViewById<View>(R.id.recorderModeTitle)?.showOrHide(hidden, false)
        }
    }
}

/**
 * Rebuilds the content area for the current status by hiding every panel and then showing only
 * that status's panels.
 */
fun RecordManager.initContentsUI() {
    // When true, the camera preview is shown and the album art hidden, and the reverse when false.
    val hidden = mCameraEnabled
    val info = RecordingInputInfo.getInstance()
    recorderFragment?.apply {
        // Hiding everything first means the when branches below only switch views on, so nothing
        // left over from an earlier status stays visible.
        pitchBoard?.showOrHide(false)
        volumeBoard?.showOrHide(false)
        syncBoard?.showOrHide(false)
        cameraPreviewView?.showOrHide(hidden)
        albumArtContainer?.showOrHide(!hidden, false)
        lyricsView?.showOrHide(false)
        peakBarLayout?.showOrHide(false)
        loadingToolbox?.showOrHide(false)
        timeText?.showOrHide(false)
        startToolbox?.showOrHide(false)
        recordingToolbox?.showOrHide(false)
        recordingPracticeToolbox?.showOrHide(false)
        pausedToolbox?.showOrHide(false)
        pausedPractiseToolbox?.showOrHide(false)
        previewToolbox?.showOrHide(false)
        previewBottom?.showOrHide(false)
        previewBottomButtons?.showOrHide(false)
        previewPlayPauseLayout?.showOrHide(false)
        previewVideoView?.showOrHide(false)
        previewSeekbarContainer?.showOrHide(false)
        recorderPractiseProgressContainer?.showOrHide(false)
        uploadingLayout?.showOrHide(false)
        recorderMmsbContainer?.showOrHide(false)
        othersSingContainer?.showOrHide(false)
        reportSongContainer?.showOrHide(false)
        recorderPerformanceLayout?.showOrHide(false)

        // Any status without a branch keeps every panel hidden except the camera preview or the
        // album art.
        when (status) {
            RecordStatus.Loading -> {
                peakBarLayout?.showOrHide(info.isMonitoring)
                loadingToolbox?.showOrHide(true)
            }
            RecordStatus.Start -> {
                lyricsView?.showOrHide(true)
                peakBarLayout?.showOrHide(info.isMonitoring)
                timeText?.showOrHide(true)
                startToolbox?.showOrHide(true)
                startMonitorImage?.loadImg(if (info.isMonitoring) R.drawable.ic_monitoring_on else R.drawable.ic_monitoring_off)
                // Entering Start resets the recording progress display to zero.
                StatusRecording.refreshRecordingProgressUI(0)
                previewToolbox?.showOrHide(true)
                previewBottom?.showOrHide(true)
                othersSingContainer?.showOrHide(true)
                reportSongContainer?.showOrHide(true)
            }
            RecordStatus.Recording -> {
                lyricsView?.showOrHide(true)
                peakBarLayout?.showOrHide(info.isMonitoring)
                timeText?.showOrHide(true)
                recordingToolbox?.showOrHide(true)
                recordingPracticeToolbox?.showOrHide(info.isPractice)
                previewToolbox?.showOrHide(true)
                previewBottom?.showOrHide(true)
                recorderPractiseProgressContainer?.showOrHide(info.isPractice)
                recorderPerformanceLayout?.showOrHide(false)

            }
            RecordStatus.Paused -> {
                lyricsView?.showOrHide(true)
                peakBarLayout?.showOrHide(info.isMonitoring)
                timeText?.showOrHide(true)
                // Exactly one of the two paused toolboxes is shown, chosen by the practice flag.
                pausedToolbox?.showOrHide(!info.isPractice)
                pausedPractiseToolbox?.showOrHide(info.isPractice)
                previewToolbox?.showOrHide(true)
                previewBottom?.showOrHide(true)
                recorderPractiseProgressContainer?.showOrHide(info.isPractice)
                recorderPerformanceLayout?.showOrHide(false)

            }
            // Preview always hides the camera preview. With the camera on, the album art stays
            // hidden too, so only the video view shows. The play button is shown and the pause
            // button hidden, so preview opens in a not-playing state.
            RecordStatus.Preview -> {
                cameraPreviewView?.showOrHide(false)
                albumArtContainer?.showOrHide(!hidden, false)
                previewToolbox?.showOrHide(true)
                previewBottom?.showOrHide(true)
                previewSeekbarContainer?.showOrHide(true)
                previewBottomButtons?.showOrHide(true)
                previewPlayButton?.showOrHide(true)
                previewPauseButton?.showOrHide(false)
                previewPlayPauseLayout?.showOrHide(true)
                previewVideoView?.showOrHide(true)
                recorderMmsbContainer?.showOrHide(true)
                recorderPerformanceLayout?.showOrHide(false)
            }
            // Same layout as Preview, except the album art is always hidden, the uploading layout
            // is added, and recorderMmsbContainer stays hidden.
            RecordStatus.Uploading -> {
                cameraPreviewView?.showOrHide(false)
                albumArtContainer?.showOrHide(false, false)
                previewToolbox?.showOrHide(true)
                previewBottom?.showOrHide(true)
                previewSeekbarContainer?.showOrHide(true)
                previewBottomButtons?.showOrHide(true)
                previewPlayButton?.showOrHide(true)
                previewPauseButton?.showOrHide(false)
                previewPlayPauseLayout?.showOrHide(true)
                previewVideoView?.showOrHide(true)
                uploadingLayout?.showOrHide(true)
            }
            else -> {
            }
        }
    }
}

/**
 * Keeps the camera preview and the album art mutually exclusive: exactly one is visible whenever
 * the fragment exists.
 */
fun RecordManager.refreshCameraPreviewUiVisibility(isCameraEnabled: Boolean): RecorderFragment? =
    recorderFragment?.apply {
        cameraPreviewView?.showOrHide(isCameraEnabled)
        albumArtContainer?.showOrHide(!isCameraEnabled, false)
    }

/**
 * A panel being shown slides in from below, and hiding slides it out. When animated is false,
 * only visibility changes.
 */
fun RecordManager.showOrHidePanel(panelView: View?, isVisible: Boolean, animated: Boolean = true): RecorderFragment? =
    recorderFragment?.apply {
        // Both branches differ only in isVisible, so the animated flag applies the same way to
        // showing and hiding.
        if (isVisible) {
            panelView?.showOrHide(isVisible = true, slideRevealAnimation = animated)
        } else {
            panelView?.showOrHide(isVisible = false, slideRevealAnimation = animated)
        }
    }
