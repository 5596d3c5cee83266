/*
 * Runs the preview of the recorded video and keeps the SPPlayerWrapper audio in step with it. A
 * tap on the preview area forwards to the fragment's play or pause button, depending on whether
 * the audio wrapper is playing. configureVideoPreview loads a file into previewVideoView and
 * attaches a listener. On an error, the listener retries the load after 500 ms; when the player is
 * ready after a seek, it reports the seek; at the end of the video, it rewinds everything. When a
 * seek finishes, it moves the audio to the video's position. savePreviewProgress and
 * resumePreviewProgress store the audio position and then reload the video and seek back to it.
 */
package com.ss.scenes.recorder

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.log.logd
import com.pawegio.kandroid.runDelayedOnUiThread
import com.ss.scenes.recorder.manager.StatusPreview
import com.ss.scenes.recorder.view.clearPlayer
import com.ss.scenes.recorder.view.getCurrentPosition
import com.ss.scenes.recorder.view.initPlayer
import com.ss.scenes.recorder.view.pause
import com.ss.scenes.recorder.view.play
import com.ss.scenes.recorder.view.release
import com.ss.scenes.recorder.view.seekTo
import java.io.File
import org.at.sp.SPPlayerWrapper

/**
 * Tapping the preview area reuses the existing play and pause buttons through callOnClick, so
 * their handlers do the actual work.
 */
fun RecordManager.initVideoPreview() {
    recorderFragment?.let { recorderFragment ->
        logd("PREVIEWVOLUME",  "VoiceVol "+ RecordingOutputInfo.getInstance().voiceVol)
        logd("PREVIEWVOLUME",  "VoiceVolTemp "+ RecordingOutputInfo.getInstance().voiceVolTemp)
        recorderFragment.previewVideoView?.keepScreenOn = true
        recorderFragment.previewVideoViewClickableArea?.onClick {
            if (SPPlayerWrapper.playing()) {
                recorderFragment.previewPauseButton?.callOnClick()
            } else {
                recorderFragment.previewPlayButton?.callOnClick()
            }
        }
        logd("Media_Player", "init")
        initVideoPreviewListeners()
    }
}

fun RecordManager.configureVideoPreview(videoFile: File) {
    recorderFragment?.let { recorderFragment ->
        recorderFragment.previewVideoView?.apply {
            initPlayer(videoFile)
        }
        initVideoPreviewListeners()
    }
}

fun RecordManager.clearVideoPreview() {
    recorderFragment?.let { recorderFragment ->
        recorderFragment.previewVideoView?.apply {
            clearPlayer()
        }
    }
}

private fun RecordManager.configureVideoPreviewMatrix() {
    val recorderFragment = recorderFragment ?: return
}

/**
 * Rewinds the main video, the duet video and the audio to zero and resets the progress UI, leaving
 * playback paused; STATE_ENDED calls this, so a finished preview returns to its start.
 */
fun RecordManager.restartVideoPreview() {
    pausePreview()
    seekVideoPreview(0)
    seekDuetVideoPreview(0)
    SPPlayerWrapper.seek(0.0)
    StatusPreview.refreshPreviewProgressUI(0)
}

fun RecordManager.initVideoPreviewListeners() {
    logd("VIDEOPREVIEW", "Try to Preview player loadListeners")
    recorderFragment?.let { recorderFragment ->
        logd("VIDEOPREVIEW", "Preview player loadListeners")
        recorderFragment.previewVideoView?.apply {
            player?.addListener(object : Player.EventListener {
                // Holds playWhenReady from the previous READY event; seek completion is reported
                // only when that value was false.
                var lastState = false
                override fun onPlayerError(error: ExoPlaybackException) {
                    logd("VIDEOPREVIEW", "Preview player error: ${error?.localizedMessage}")
                    // retry loading the recorded video shortly after the failure
                    runDelayedOnUiThread(500) {
                        // These checks run after the delay because the fragment or the active
                        // manager may be gone by then.
                        if (this@initVideoPreviewListeners.recorderFragment == null) {
                            return@runDelayedOnUiThread
                        }

                        if (RecordManager.activeInstance == null) return@runDelayedOnUiThread

                        // The reload is retried only while the camera is enabled and the recorded
                        // file exists; in every other case the error is only logged.
                        if (mCameraEnabled) {
                            logd(RecordManager.LOG_TAG, "Error while loading recorded video: ${error?.localizedMessage}. Trying to refresh")
                            val videoFile = RecordingOutputInfo.getInstance().videoFile
                            if (videoFile != null && videoFile.exists()) {
                                try {
                                    if (this@initVideoPreviewListeners.recorderFragment != null) {
                                        logd("VIDEOPREVIEW", "seek on failed 0")
                                        configureVideoPreview(videoFile)
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                }

                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_READY -> {
                            // For example, if isSeekInProgress is true and the last READY event
                            // had playWhenReady false, this marks the preview as seeked and calls
                            // onSeekPerformed; a READY event that follows one with playWhenReady
                            // true skips it.
                            if (isSeekInProgress && !lastState) {
                                isPreviewVideoSeeked = true
                                logd("onSeekProcessed", "onSeekPerformed - from recording")
                                onSeekPerformed()
                            }
                            lastState = playWhenReady
                        }
                        Player.STATE_ENDED -> {
                            restartVideoPreview()
                        }
                    }

                    logd("onSeekProcessed", "onPlayerStateChanged playWhenReady $playWhenReady playbackState $playbackState")
                }

                // Keeps the audio aligned with wherever the video seek actually landed, which can
                // differ from the requested position.
                override fun onSeekProcessed() {
                    logd("onSeekProcessed", "preview seek completed ${this@apply.getCurrentPosition()}")
                    SPPlayerWrapper.seek(this@apply.getCurrentPosition())
                }
            })
        }
    }
}

fun RecordManager.pauseVideoPreview() {
    recorderFragment?.let { recorderFragment ->
        logd("Media_Player", "pause")
        recorderFragment.previewVideoView?.pause()
    }
}

fun RecordManager.startVideoPreview() {
    recorderFragment?.let { recorderFragment ->
        logd("Media_Player", "start")
        recorderFragment.previewVideoView?.play()
    }
}

fun RecordManager.seekVideoPreview(progress: Int) {
    recorderFragment?.let { recorderFragment ->
        logd("Media_Player", "seek")
        logd("VIDEOPREVIEW", "seek from ${recorderFragment.previewVideoView.getCurrentPosition()} to $progress")
        recorderFragment.previewVideoView?.seekTo(progress)
    }
}

/**
 * The position comes from the audio wrapper, not the video view, and is truncated to Int; because
 * this uses plain let, it runs even when recorderFragment is null.
 */
fun RecordManager.savePreviewProgress() {
    recorderFragment.let {
        previewProgress = SPPlayerWrapper.position().toInt()
    }
}

/**
 * Reloads the video only if the file exists and the camera is on, and otherwise clears the
 * preview; in both cases it seeks to previewProgress, so the position must be saved first.
 */
fun RecordManager.resumePreviewProgress() {
    recorderFragment.let {
        val videoFile = RecordingOutputInfo.getInstance().videoFile
        if (videoFile != null && videoFile.exists() && mCameraEnabled) {
            configureVideoPreview(videoFile)
        } else {
            clearVideoPreview()
        }
        logd("VIDEOPREVIEW", "seek on resumePreviewProgress $previewProgress")
        seekVideoPreview(previewProgress)
    }
}

fun RecordManager.releaseVideoPreview() {
    // Does nothing without a fragment; otherwise it releases both the main preview and the duet
    // preview.
    recorderFragment ?: return

    previewVideoView?.apply {
        release()
    }
    duetPreviewVideoView.release()

    logd(RecordManager.LOG_TAG, "video preview released")
}
