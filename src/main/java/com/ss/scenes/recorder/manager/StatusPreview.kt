/*
 * Keeps the recorder's preview progress UI in step with the audio player. A Timer fires every 50
 * ms on its own thread and calls refreshPreviewProgressUI, unless lastSeekedTime falls within the
 * last 50 ms of timestamp(). That refresh posts to the UI thread and reads the player and video
 * positions. It re-seeks the player when the two drift too far apart, updates the seekbar and time
 * label, and restarts the preview once playback passes the seekbar's maximum.
 */
package com.ss.scenes.recorder.manager

import com.mcxiaoke.koi.ext.timestamp
import com.mcxiaoke.koi.log.logd
import com.pawegio.kandroid.runOnUiThread
import com.ss.common.extensions.milToTimeText
import com.ss.scenes.recorder.RecordManager
import com.ss.scenes.recorder.restartVideoPreview
import com.ss.scenes.recorder.view.getCurrentPosition
import com.ss.scenes.recorder.view.isPlaying
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs
import org.at.sp.SPPlayerWrapper

object StatusPreview {

    var lastSeekedTime = 0L

    fun refreshPreviewProgressUI(specificProgress: Int? = null) {
        runOnUiThread {
            RecordManager.activeInstance?.recorderFragment?.apply RecordingFragment@ {
                // Returns early when the fragment has no view, so UI fields are never touched
                // after it is torn down.
                if (view == null) return@RecordingFragment
                val position = specificProgress ?: SPPlayerWrapper.position().toInt()
                // Passing specificProgress sets both positions to the same value, so the desync
                // check below never seeks.
                val seekPosition = specificProgress ?: previewVideoView.getCurrentPosition()
                logd("representProgress", "position $position")

                // prevent desync
                if (seekPosition > 0) {
                    (position - seekPosition).let {
                        // Example: player at 12000 and video at 10000 gives a gap of 2000, which
                        // is over 1500, so the player is moved to the video position while the
                        // video plays.
                        if (abs(it) > 1500 && previewVideoView.isPlaying()) {
                            logd("representProgress", "desync $it")
                            SPPlayerWrapper.seek(seekPosition)
                        }
                    }
                }

                previewProgressSeekbar?.progress = position
                previewCurTime?.text = previewProgressSeekbar?.progress?.milToTimeText()
                if ((previewProgressSeekbar?.max ?: 0) < position) {
                    logd("representProgress", "stop sp")
                    RecordManager.activeInstance?.let {
                        it.restartVideoPreview()
                    }
                }
            }
        }
    }

    fun createUiUpdateTimerForPreview() {
        val activeInstance = RecordManager.activeInstance
        // The previous timer is stopped first, so each instance runs at most one update timer.
        activeInstance?.killTimer()
        activeInstance?.apply {
            timer = Timer().apply {
                schedule(object : TimerTask() {
                    override fun run() {
                        if (lastSeekedTime < timestamp() - 50) {
                            logd("representProgress", "represent from timer")
                            refreshPreviewProgressUI()
                        }
                    }
                }, 0, 50)
            }
        }
    }

}
