/*
 * Extension functions on RecordManager that show the other user's duet recording beside or inside
 * the camera preview and control its playback. prepareDuetUI picks which of two containers is
 * visible, configureDuetLayout turns the stored duet position into fractional rectangles, and
 * configureDuetGuidelines moves ConstraintLayout guidelines to them, either at once or over a 500
 * ms animation. initDuetVideoView must pick duetPreviewVideoView before the playback functions
 * run, since each of them does nothing when that view is null. Most functions return early unless
 * the recording is a duet with the camera enabled.
 */
package com.ss.scenes.recorder

import android.view.View
import androidx.constraintlayout.widget.Guideline
import com.github.florent37.viewanimator.AnimationListener
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.mcxiaoke.koi.log.logd
import com.ss.common.Pref
import com.ss.common.extensions.alert
import com.ss.common.extensions.guidePercent
import com.ss.scenes.recorder.view.getCurrentPosition
import com.ss.scenes.recorder.view.duration
import com.ss.scenes.recorder.view.initPlayer
import com.ss.scenes.recorder.view.pause
import com.ss.scenes.recorder.view.play
import com.ss.scenes.recorder.view.release
import com.ss.scenes.recorder.view.seekTo

/**
 * Top-level, so one flag is shared by every RecordManager in the process; pause and resume leave
 * the player alone while it is true, and init and seek reset it to false.
 */
private var isPreviewFinished = false

/**
 * Only chooses the view; the player on the previously chosen view is not released here, which is
 * why switchDuetVideoViewMode releases it before calling this.
 */
fun RecordManager.initDuetVideoView(isPnPMode: Boolean = isDuetLayoutInPnPMode) {
    duetPreviewVideoView = if (isPnPMode) {
        recorderFragment?.duetRecorderPnPVideoView
    } else {
        recorderFragment?.duetRecorderVideoView
    }
}

fun RecordManager.prepareDuetUI(isPnPMode: Boolean = isDuetLayoutInPnPMode, animated: Boolean = false) {
    // Non-duet recordings, a disabled camera or an audio-only duet hide both containers and reset
    // both layouts to full screen without animation.
    if (!RecordingInputInfo.getInstance().isDuet || !mCameraEnabled || RecordingInputInfo.getInstance().openDuet?.isAudioOnly == true) {
        recorderFragment?.duetRecorderVideoContainer?.visibility = View.GONE
        recorderFragment?.duetRecorderPnPVideoContainer?.visibility = View.GONE
        configureDuetLayout(false, false, false)
        return
    }

    logd("RecordManager.Duet", "prepareDuetUI")

    if (!isPnPMode) {
        recorderFragment?.duetRecorderVideoContainer?.visibility = View.VISIBLE
        recorderFragment?.duetRecorderPnPVideoContainer?.visibility = View.GONE
    } else {
        recorderFragment?.duetRecorderVideoContainer?.visibility = View.GONE
        recorderFragment?.duetRecorderPnPVideoContainer?.visibility = View.VISIBLE
    }

    configureDuetLayout(true, isPnPMode, animated)
}

/**
 * Rectangles are fractions of the container in the order left, top, right, bottom, matching how
 * configureDuetGuidelines reads the guidelines.
 */
private fun RecordManager.configureDuetLayout(isDuet: Boolean, isCameraInPnP: Boolean, animated: Boolean) {
    if (!isDuet) {
        //Simple Layout
        configureDuetGuidelines(VideoPreviewPosition(0f, 0f, 1f, 1f),
                VideoPreviewPosition(0f, 0f, 1f, 1f),
                animated)
        return
    }

    val duetPosition = RecordingInputInfo.getInstance().duetVideoPosition

    // Camera rectangle: full screen in PnP; otherwise position 2 puts it in the bottom-left
    // quarter, 3 in the bottom-right quarter, and 1 or any other value in the middle band of the
    // right half (x 0.5 to 1, y 0.25 to 0.75).
    val previewPosition = if (isCameraInPnP) {
        VideoPreviewPosition(0f, 0f, 1f, 1f)
    } else {
        when (duetPosition) {
            1 -> VideoPreviewPosition(0.5f, 0.25f, 1f, 0.75f)
            2 -> VideoPreviewPosition(0f, 0.5f, 0.5f, 1f)
            3 -> VideoPreviewPosition(0.5f, 0.5f, 1f, 1f)
            else -> VideoPreviewPosition(0.5f, 0.25f, 1f, 0.75f)
        }
    }

    // Duet rectangle: a small box from 0.65 to 0.95 on both axes in PnP; otherwise position 2
    // gives the top half, 3 the full area, and 1 or any other value the middle band of the left
    // half.
    val duetVideoPosition = if (isCameraInPnP) {
        VideoPreviewPosition(0.65f, 0.65f, 0.95f, 0.95f)
    } else {
        when (duetPosition) {
            1 -> VideoPreviewPosition(0f, 0.25f, 0.5f, 0.75f)
            2 -> VideoPreviewPosition(0f, 0f, 1f, 0.5f)
            3 -> VideoPreviewPosition(0f, 0f, 1f, 1f)
            else -> VideoPreviewPosition(0f, 0.25f, 0.5f, 0.75f)
        }
    }

    configureDuetGuidelines(previewPosition, duetVideoPosition, animated)
}

private fun RecordManager.configureDuetGuidelines(previewPosition: VideoPreviewPosition, duetVideoPosition: VideoPreviewPosition, animated: Boolean) {
    // If the fragment is gone, no guideline is touched and no animation starts.
    val fragment = recorderFragment ?: return

    // Current guideline values are the animation's starting point; a missing guideline reads as
    // 0f.
    val guidelinePosition = VideoPreviewPosition(
            fragment.recorder_preview_guideline_left?.guidePercent
                    ?: 0f,
            fragment.recorder_preview_guideline_top?.guidePercent
                    ?: 0f,
            fragment.recorder_preview_guideline_right?.guidePercent
                    ?: 0f,
            fragment.recorder_preview_guideline_bottom?.guidePercent
                    ?: 0f)

    val duetGuidelinePosition = VideoPreviewPosition(
            fragment.recorder_duet_guideline_left?.guidePercent
                    ?: 0f,
            fragment.recorder_duet_guideline_top?.guidePercent
                    ?: 0f,
            fragment.recorder_duet_guideline_right?.guidePercent
                    ?: 0f,
            fragment.recorder_duet_guideline_bottom?.guidePercent
                    ?: 0f)


    // Linear interpolation per edge: from top 0.25 to 0.5 at progress 0.4 gives 0.25 + 0.25 * 0.4
    // = 0.35.
    val setGuidePercentByDirection = { guideline: Guideline?, startPosition: VideoPreviewPosition, endPosition: VideoPreviewPosition, progress: Float, direction: PreviewGuidelineDirection ->
        val start = startPosition.getDirectionValue(direction)
        val end = endPosition.getDirectionValue(direction)
        val current = start + (end - start) * progress
        if (guideline != null) {
            guideline.guidePercent = current
        }
    }

    // Interpolates the camera width fraction and scales it by the container's pixel width: going
    // from 1.0 to 0.5 in a 1080 px container gives 0.75 * 1080 = 810 at progress 0.5.
    val calculateTextureWidth = { progress: Float ->
        val width = fragment.recorder_camera_container?.width ?: 0
        val start = guidelinePosition.right - guidelinePosition.left
        val end = previewPosition.right - previewPosition.left
        (start + (end - start) * progress) * width
    }

    if (animated) {
        // Progress runs from 0f to 1f over 500 ms, and each update moves all eight guidelines
        // together.
        ViewAnimator.animate(fragment.recorder_camera_container)
                .custom(AnimationListener.Update<View> { _, progress ->
                    if (recorderFragment == null) return@Update
                    setGuidePercentByDirection(fragment.recorder_preview_guideline_top, guidelinePosition, previewPosition, progress, PreviewGuidelineDirection.TOP)
                    setGuidePercentByDirection(fragment.recorder_preview_guideline_bottom, guidelinePosition, previewPosition, progress, PreviewGuidelineDirection.BOTTOM)
                    setGuidePercentByDirection(fragment.recorder_preview_guideline_right, guidelinePosition, previewPosition, progress, PreviewGuidelineDirection.RIGHT)
                    setGuidePercentByDirection(fragment.recorder_preview_guideline_left, guidelinePosition, previewPosition, progress, PreviewGuidelineDirection.LEFT)

                    setGuidePercentByDirection(fragment.recorder_duet_guideline_top, duetGuidelinePosition, duetVideoPosition, progress, PreviewGuidelineDirection.TOP)
                    setGuidePercentByDirection(fragment.recorder_duet_guideline_bottom, duetGuidelinePosition, duetVideoPosition, progress, PreviewGuidelineDirection.BOTTOM)
                    setGuidePercentByDirection(fragment.recorder_duet_guideline_right, duetGuidelinePosition, duetVideoPosition, progress, PreviewGuidelineDirection.RIGHT)
                    setGuidePercentByDirection(fragment.recorder_duet_guideline_left, duetGuidelinePosition, duetVideoPosition, progress, PreviewGuidelineDirection.LEFT)

                    // The texture is resized on each frame only here; the instant branch below
                    // sets guidelines only.
                    configureTextureView(calculateTextureWidth(progress))
                }, 0f, 1f)
                .duration(500)
                .start()
    } else {
        // Without animation the guidelines jump straight to the target rectangles.
        fragment.recorder_preview_guideline_top?.guidePercent = previewPosition.top
        fragment.recorder_preview_guideline_bottom?.guidePercent = previewPosition.bottom
        fragment.recorder_preview_guideline_right?.guidePercent = previewPosition.right
        fragment.recorder_preview_guideline_left?.guidePercent = previewPosition.left

        fragment.recorder_duet_guideline_top?.guidePercent = duetVideoPosition.top
        fragment.recorder_duet_guideline_bottom?.guidePercent = duetVideoPosition.bottom
        fragment.recorder_duet_guideline_right?.guidePercent = duetVideoPosition.right
        fragment.recorder_duet_guideline_left?.guidePercent = duetVideoPosition.left
    }
}

/**
 * Builds a player for the other user's file on the currently chosen view; a missing file raises an
 * alert and leaves no player.
 */
fun RecordManager.initDuetVideoPreviewForRecorder() {
    if (!RecordingInputInfo.getInstance().isDuet || !mCameraEnabled) {
        return
    }
    logd("RecordManager.Duet", "initDuetVideoPreview")
    isPreviewFinished = false
    val duetRecordingFile = RecordingInputInfo.getInstance().recordFile
    if (duetRecordingFile == null) {
        alert("No another user's recording file")
        return
    }

    duetPreviewVideoView?.let { duetVideoView ->
        duetVideoView.initPlayer(duetRecordingFile, 0f, object : Player.EventListener {
             // Holds playWhenReady from the previous READY state and starts false, so a seek is
             // reported only on a READY that follows a paused READY or none at all.
             var lastState = false
            override fun onPlayerError(error: ExoPlaybackException) {
                logd("duetRecorderVideoView", "error while open duet recording")
                alert("Duet player error: ${error?.message}")
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when (playbackState) {
                    Player.STATE_READY -> {
                        if (isSeekInProgress && !lastState) {
                            // Set before onSeekPerformed so that the handler can see the duet side
                            // has finished seeking.
                            isDuetVideoSeeked = true
                            logd("onSeekProcessed", "onSeekPerformed - from duets")
                            onSeekPerformed()
                        }
                        lastState = playWhenReady
                    }
                    Player.STATE_ENDED -> {
                        logd("duetRecorderVideoView", "complete duet recording")
                    }
                }
                logd("onSeekProcessed", "duet onPlayerStateChanged playWhenReady $playWhenReady playbackState $playbackState")
            }

            override fun onSeekProcessed() {
                logd("onSeekProcessed", "duet seek completed ${duetVideoView.getCurrentPosition()}")
            }
        })
    }
}

/**
 * Outside PnP the existing player is only rewound to 0; in PnP it switches to the split layout,
 * which rebuilds the player through switchDuetVideoViewMode.
 */
fun RecordManager.initDuetVideoPreviewForPreview() {
    if (!RecordingInputInfo.getInstance().isDuet || !mCameraEnabled) {
        return
    }
    logd("RecordManager.Duet", "initDuetVideoPreview")
    isPreviewFinished = false
    if (!Pref.isVideoRecorderInPnPMode) {
        duetPreviewVideoView?.seekTo(0)
    } else {
        switchDuetVideoViewMode(false)
    }
}

fun RecordManager.pauseDuetVideoPreview() {
    if (!RecordingInputInfo.getInstance().isDuet || !mCameraEnabled) {
        return
    }
    logd("RecordManager.Duet", "pauseDuetVideoPreview")
    // Skipped while isPreviewFinished is true, so a finished preview is not paused again.
    duetPreviewVideoView?.let { if (!isPreviewFinished) it.pause() }
}

fun RecordManager.resumeDuetVideoPreview() {
    if (!RecordingInputInfo.getInstance().isDuet || !mCameraEnabled) {
        return
    }
    logd("RecordManager.Duet", "resumeDuetVideoPreview")
    duetPreviewVideoView?.let { if (!isPreviewFinished) it.play() }
}

fun RecordManager.seekDuetVideoPreview(position: Int) {
    if (!RecordingInputInfo.getInstance().isDuet || !mCameraEnabled) {
        return
    }

    // Clears the finished flag so that pause and resume act on the player again after a seek.
    isPreviewFinished = false
    logd("RecordManager.Duet", "seekDuetVideoPreview $position")
    duetPreviewVideoView?.seekTo(position)
}

fun RecordManager.stopDuetVideoPreview() {
    if (!RecordingInputInfo.getInstance().isDuet || !mCameraEnabled) {
        return
    }

    duetPreviewVideoView?.let {
        // The player is released but duetPreviewVideoView stays set, so restoreDuetVideoPreview or
        // init must rebuild the player before playback works.
        it.release()
    }
}

/**
 * Rebuilds the player and seeks to previewProgress; returns silently when there is no file or it
 * no longer exists on disk.
 */
fun RecordManager.restoreDuetVideoPreview() {
    if (!RecordingInputInfo.getInstance().isDuet || !mCameraEnabled) return

    val duetFile = RecordingInputInfo.getInstance().recordFile ?: return
    if (!duetFile.exists()) {
        return
    }
    initDuetVideoPreviewForRecorder()
    logd("VIDEOPREVIEW", "seek on resume duet PreviewProgress $previewProgress")

    seekDuetVideoPreview(previewProgress)
}

/**
 * Order matters: release the old player, choose the new view, animate the layout to it, then build
 * a new player on that view.
 */
fun RecordManager.switchDuetVideoViewMode(isPnPMode: Boolean = isDuetLayoutInPnPMode) {
    duetPreviewVideoView.release()
    initDuetVideoView(isPnPMode)
    prepareDuetUI(isPnPMode, true)
    initDuetVideoPreviewForRecorder()
}

/**
 * Returns -1 when no duet preview applies, 0 when no view has been chosen, and otherwise the
 * player's duration.
 */
fun RecordManager.getDuetPreviewDuration() = if (RecordingInputInfo.getInstance().isDuet && mCameraEnabled) {
    duetPreviewVideoView?.duration() ?: 0
} else -1
