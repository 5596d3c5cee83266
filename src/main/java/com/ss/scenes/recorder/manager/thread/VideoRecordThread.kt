/*
 * Consumer thread that takes camera frames from the active RecordManager's mFrameToRecordQueue,
 * runs each through the FFmpeg filter given at construction, and records the result with
 * mFrameRecorder. The queue is fed elsewhere. Each FrameToRecord handled on the normal path goes
 * back through mRecycledFrameQueue so it can be reused. run keeps looping while isRunning is set
 * or frames remain, and it stops the filter on the way out. stopRunning wakes the thread with an
 * interrupt when it would otherwise block forever in take(). Per-frame processing time is added to
 * counters on the RecordManager instance so an average can be logged.
 */
package com.ss.scenes.recorder.manager.thread

import com.mcxiaoke.koi.log.logd
import com.mcxiaoke.koi.log.loge
import com.pawegio.kandroid.runOnUiThread
import com.ss.R
import com.ss.common.extensions.alert
import com.ss.scenes.recorder.RecordManager
import com.ss.scenes.recorder.base.RecordStatus
import com.ss.scenes.recorder.manager.CompatStatusManager
import com.ss.scenes.recorder.manager.data.FrameToRecord
import com.ss.scenes.recorder.startVideoRecorder
import org.bytedeco.javacv.FFmpegFrameFilter
import org.bytedeco.javacv.Frame
import org.bytedeco.javacv.FrameFilter

class VideoRecordThread(private val frameFilter: FFmpegFrameFilter?) : RunningThread() {
    companion object {
        private val LOG_TAG = VideoRecordThread::class.java.simpleName
    }

    override fun stopRunning() {
        super.stopRunning()
        // A thread blocked in take(), or about to block on an empty queue, needs an interrupt. A
        // running thread with queued frames ends by itself once the queue drains.
        if (state == State.WAITING || RecordManager.activeInstance?.mFrameToRecordQueue?.isEmpty() == true) {
            logd(LOG_TAG + "Order", "Thread is interrupted")
            interrupt()
        }
    }

    override fun run() {
        logd(LOG_TAG + "Order", "Thread started")
        // With no filter the thread returns before isRunning is set, so it never touches the
        // queue.
        if (frameFilter == null) {
            return
        }
        isRunning = true
        // Keep draining queued frames after stop until the queue is empty
        while (isRunning || RecordManager.activeInstance!!.mFrameToRecordQueue!!.isNotEmpty()) {
            // take() blocks until a frame arrives. An interrupt from stopRunning surfaces here as
            // InterruptedException. The filter is stopped in this handler and again after the
            // loop, and both calls are guarded.
            val recordedFrame: FrameToRecord = try {
                RecordManager.activeInstance!!.mFrameToRecordQueue!!.take()
            } catch (e: InterruptedException) {
                logd(LOG_TAG, "Video Failed to take frame from queue")
                e.printStackTrace()
                try {
                    frameFilter.stop()
                } catch (e1: Exception) {
                    loge(LOG_TAG, "mFrameToRecordQueue: Failed to stop frame filter")
                    e1.printStackTrace()
                }
                break
            } catch (e: Exception) {
                e.printStackTrace()
                break
            }
            // The active instance is read again for each frame. If it is null or has no recorder,
            // the frame just taken is neither recorded nor recycled.
            val activeInstance = RecordManager.activeInstance
            if (activeInstance?.mFrameRecorder != null) {
                try {
                    // The recorder's timestamp only moves forward. For example, with a recorder at
                    // 4000, a frame stamped 5000 sets it to 5000, while a frame stamped 3000
                    // leaves it at 4000.
                    if (recordedFrame.timestamp > activeInstance.mFrameRecorder!!.timestamp) {
                        activeInstance.mFrameRecorder!!.timestamp = recordedFrame.timestamp
                    }
                    val startTime = System.currentTimeMillis()
                    var filteredFrame: Frame? = null
                    try {
                        logd("VideoRecordFrame", "recordedFrame width ${recordedFrame.frame?.imageWidth} height ${recordedFrame.frame?.imageHeight}")
                        // The filter is used synchronously: one frame is pushed, then one is
                        // pulled. If filtering throws, filteredFrame stays null, and that null is
                        // what record() receives.
                        frameFilter.push(recordedFrame.frame)
                        filteredFrame = frameFilter.pull()
                        logd("VideoRecordFrame", "filtered width ${filteredFrame?.imageWidth} height ${filteredFrame?.imageHeight}")
                    } catch (e: FrameFilter.Exception) {
                        loge(LOG_TAG, "Failed to filter frame")
                        e.printStackTrace()
                    }
                    try {
                        // The recorder is started lazily when the first frame is handled.
                        if (!activeInstance.isVideoRecordingStarted) {
                            logd(RecordManager.LOG_TAG, "Video recorder not started")
                            activeInstance.startVideoRecorder()
                        }
                        activeInstance.mFrameRecorder!!.record(filteredFrame)
                    } catch (e: Exception) {
                        loge(LOG_TAG, "Failed to record frame")
                        e.printStackTrace()
                    }
                    val processFrameTime = System.currentTimeMillis() - startTime
                    activeInstance.mTotalProcessFrameTime += processFrameTime
                    logd(LOG_TAG, "This frame process time: " + processFrameTime + "ms")
                    // The count is incremented before the division, so it includes this frame. For
                    // example, a total of 300 ms with a count that was 9 gives 300 / 10 = 30 ms.
                    val avgFrameProcessTime = activeInstance.mTotalProcessFrameTime / ++activeInstance.mFrameRecordedCount
                    logd(LOG_TAG, "Avg frame process time: " + avgFrameProcessTime + "ms")
                    logd(LOG_TAG, activeInstance.mFrameRecordedCount.toString() + " / " + activeInstance.mFrameToRecordCount)

                    // The frame is recycled only when no OutOfMemoryError occurred above.
                    activeInstance.mRecycledFrameQueue!!.offer(recordedFrame)
                    logd("SyncIssues-Frame", "queue ${activeInstance.mFrameToRecordQueue?.size} recycled ${activeInstance.mRecycledFrameQueue?.size}")
                } catch (exception: OutOfMemoryError) {
                    logd("SystemHelper", "FrameRecorder - no memory left")
                    runOnUiThread {
                        if (activeInstance.status != RecordStatus.Paused && activeInstance.status != RecordStatus.Preview) {
                            alert(R.string.low_memory_message)
                            CompatStatusManager.statusRecordingOutOfMemory()
                        }
                    }
                }
            }
        }
        try {
            // Runs after a normal drain and after a break, so the filter is stopped whichever way
            // the loop ended.
            frameFilter.stop()
        } catch (e: Exception) {
            e.printStackTrace()
            loge(LOG_TAG, "Failed to stop frame filter")
        }
        logd(LOG_TAG + "Order", "Thread is over")
    }
}
