/*
 * Runs the start of a recording and its on-screen progress against the active RecordManager
 * instance. startRecorderWithTimeLead either starts at once or shows a countdown that a 50 ms
 * timer refreshes until the lead-in time has passed. The timer then posts actualRecorderStart to
 * the UI thread, which prepares the recorder and replaces the countdown with a 100 ms timer
 * driving refreshRecordingProgressUI. Both timers live in the instance's single timer field, so
 * each new one first kills the previous one. isActualRecording, timeLeadInStart and lastSeekedTime
 * are shared between these steps and the timer threads.
 */
package com.ss.scenes.recorder.manager

import com.github.florent37.viewanimator.AnimationListener
import com.github.florent37.viewanimator.ViewAnimator
import com.mcxiaoke.koi.ext.timestamp
import com.mcxiaoke.koi.log.logd
import com.pawegio.kandroid.runOnUiThread
import com.ss.R
import com.ss.common.extensions.milToTimeText
import com.ss.common.extensions.showOrHide
import com.ss.common.layout.RecorderPerformanceBar
import com.ss.scenes.recorder.RecordManager
import com.ss.scenes.recorder.RecordingInputInfo
import org.at.sp.SPPlayerWrapper
import java.util.Timer
import java.util.TimerTask

object StatusRecording {

    /**
     * Stays false through the lead-in and turns true only once actualRecorderStart has found a
     * recorder fragment.
     */
    internal var isActualRecording = false
    private var timeLeadInStart: Long = 0
    /**
     * The progress timer skips its refresh while this is less than 50 ms old.
     */
    var lastSeekedTime: Long = 0L

    fun startRecorderWithTimeLead() {
        // A zero or negative lead-in skips the countdown entirely.
        if (RecordingInputInfo.getInstance().leadInTime <= 0) {
            actualRecorderStart()
            return
        }

        val activeInstance = RecordManager.activeInstance
        // Kills the previous timer so that only one timer ticks against the instance at a time.
        activeInstance?.killTimer()

        // This is the reference point for the remaining time in each tick.
        timeLeadInStart = timestamp()
        activeInstance?.recorderFragment?.let { r ->
            r.pauseButton?.setImageResource(android.R.color.transparent)
            r.pauseButtonLayout?.isEnabled = false
            r.timeLeadInText?.showOrHide(true)
        }

        isActualRecording = false
        // Shows the full lead-in before the first tick arrives.
        representTimeLeadIn()
        activeInstance?.timer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {

                    // This 50 ms task ticks until the lead-in ends, then cancels itself so that
                    // actualRecorderStart is posted once.
                    val timeRemaining = RecordingInputInfo.getInstance().leadInTime - (timestamp() - timeLeadInStart)
                    logd("recording", "time remaining " + timeRemaining)

                    if (timeRemaining <= 0) {
                        cancel()
                        runOnUiThread { actualRecorderStart() }
                    } else {
                        runOnUiThread { representTimeLeadIn(timeRemaining) }
                    }
                }
            }, 0L, 50L)
        }
    }

    private fun representTimeLeadIn(remaining: Long = RecordingInputInfo.getInstance().leadInTime) {
        RecordManager.activeInstance?.recorderFragment?.let {
            if (it.view == null)
                return
            it.timeLeadInText?.let {
                // Rounds up to whole seconds: 2500 ms shows 3, 2000 ms shows 2 and 1 ms shows 1.
                it.text = ((remaining + 999) / 1000).toString() + ""
                // fade in and out around each second boundary
                val dot = (remaining % 1000).toFloat()
                // With 2050 ms left, dot is 50 and alpha is 0.5. At 2950 ms, dot is 950 and alpha
                // is also 0.5. At 2500 ms, alpha is 1.
                it.alpha = if (dot < 100f) dot / 100f else if (900f < dot) (1000f - dot) / 100f else 1f
            }
        }
    }

    fun actualRecorderStart() {
        val activeInstance = RecordManager.activeInstance
        activeInstance?.recorderFragment?.let { r ->
            r.pauseButton?.setImageResource(R.drawable.ic_new_pause)
            r.pauseButtonLayout?.isEnabled = true
            r.timeLeadInText?.showOrHide(false)

            logd(RecordManager.LOG_TAG, "mFrameToRecordQueue: start recording")
            // Nothing here runs when there is no fragment, so the recording flag stays false in
            // that case.
            CompatStatusManager.prepareRecorderForStart()
            createUiUpdateTimerForRecorder()
            isActualRecording = true
        }
    }

    private fun createUiUpdateTimerForRecorder() {
        val activeInstance = RecordManager.activeInstance
        // Replaces the lead-in timer, which has normally cancelled itself by now.
        activeInstance?.killTimer()
        activeInstance?.timer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        RecordManager.activeInstance?.recorderFragment?.let {
                            if (it.view == null)
                                return@let
                            // if the position is not just updated
                            if (lastSeekedTime < timestamp() - 50L) {
                                refreshRecordingProgressUI()
                            }
                        }
                    }

                }
            }, 0L, 100L)
        }
    }

    fun refreshRecordingProgressUI(specificPosition: Int? = null, specificDuration: Int? = null, fromSeek: Boolean = false) {
        // Callers can pass explicit values, such as a seek target, instead of the player's live
        // position and duration.
        val position = specificPosition ?: SPPlayerWrapper.position().toInt()
        val duration = specificDuration ?: SPPlayerWrapper.duration()
        // Uses float division, so 30000 of 120000 gives 25. A zero duration yields Infinity or NaN
        // rather than throwing.
        val percent = (position * 100f) / duration
        RecordManager.activeInstance?.recorderFragment?.let { r ->
            r.timeText?.text = "${position.milToTimeText()} / ${duration.milToTimeText()}"

            r.pauseButton?.percent = percent
            r.resumePractiseButton?.percent = percent
            r.lyricsView?.onPlaying(position, fromSeek)
            r.recorderPractiseProgressSeekbar?.progress = position
            // The label reads back the seekbar's own progress instead of the raw position.
            r.recorderPractiseProgressCurTime?.text = r.recorderPractiseProgressSeekbar?.progress?.milToTimeText()
        }
    }

    fun refreshPeekBar(peekValue: Float) {

        RecordManager.activeInstance?.recorderFragment?.let { r ->
            try {
                r.peakBar?.value = peekValue
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    fun refreshPerformanceBar() {
        val activeInstance = RecordManager.activeInstance ?: return
        // The bar shows how many frames are queued for recording. A missing queue counts as 0.
        val v = activeInstance.mFrameToRecordQueue?.size ?: 0
        activeInstance.recorderFragment?.let { r ->
            try {
                val f = r.recorderPerformanceBar?.value ?: 0f
                // Animates over 300 ms from the bar's current value to the new queue size.
                ViewAnimator.animate(r.recorderPerformanceBar)
                        .custom(AnimationListener.Update<RecorderPerformanceBar> { target, value -> target.setValue(value) }, f, v.toFloat())
                        .duration(300)
                        .start()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }
}
