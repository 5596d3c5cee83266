/*
 * Drives an FFmpeg video recorder fed by camera preview frames, as extension functions on
 * RecordManager that share its recorder, thread, queues and flags. initVideoRecorder builds the
 * recorder, startVideoRecorder starts it, and startVideoThreadRecording launches a
 * VideoRecordThread. onVideoFrameReceived copies each preview buffer into a Frame, reusing one
 * from mRecycledFrameQueue when it can, and offers it to mFrameToRecordQueue with a timestamp.
 * Pauses and resumes are kept as a stack of fragment timestamps, so paused time is left out of
 * that timestamp. restartVideoRecording tears down in the order thread, recorder, release, then
 * builds everything up again in reverse.
 */
package com.ss.scenes.recorder

import android.hardware.Camera
import android.os.AsyncTask
import com.mcxiaoke.koi.ext.timestamp
import com.mcxiaoke.koi.log.logd
import com.mcxiaoke.koi.log.loge
import com.mcxiaoke.koi.log.logi
import com.pawegio.kandroid.runOnUiThread
import com.ss.R
import com.ss.common.extensions.alert
import com.ss.scenes.recorder.manager.CameraHelper
import com.ss.scenes.recorder.manager.CompatStatusManager
import com.ss.scenes.recorder.manager.data.FrameToRecord
import com.ss.scenes.recorder.manager.data.RecordFragmentTimestamps
import com.ss.scenes.recorder.manager.thread.VideoRecordThread
import com.ss.scenes.recorder.manager.utils.FFmpegFrameFilterManager
import com.ss.scenes.recorder.task.FinishRecordingTask
import com.ss.scenes.recorder.task.ProgressDialogTask
import java.nio.ByteBuffer
import java.util.Stack
import org.bytedeco.javacv.FFmpegFrameRecorder
import org.bytedeco.javacv.Frame

/**
 * Returns early without a recorder when the camera is disabled. The output file is named from the
 * branch id and saved in RecordingOutputInfo so later steps can find and delete it.
 */
fun RecordManager.initVideoRecorder() {
    if (!mCameraEnabled) {
        return
    }
    logi(RecordManager.LOG_TAG, "init mFrameRecorder")
    val appName = "ss-video-" + RecordingInputInfo.getInstance().branchId
    val outputFile = CameraHelper.getOutputMediaFile(appName, CameraHelper.MEDIA_TYPE_VIDEO)
    // When no output file is returned, no directory is made and videoFile keeps its previous
    // value.
    outputFile?.run {
        parentFile.mkdirs()
        RecordingOutputInfo.getInstance().videoFile = outputFile
    }
    logi(RecordManager.LOG_TAG, "Output Video: $outputFile")

    try {
        // The arguments are a 640 by 640 image with 0 audio channels. If construction throws one
        // of the caught errors, the assignment never happens, an alert is shown on the UI thread
        // and the function returns.
        mFrameRecorder = FFmpegFrameRecorder(outputFile,
                640,
                640,
                0)
    } catch (e: OutOfMemoryError) {
        runOnUiThread { alert("Failed to init video recorder - Not enough free memory available") }
        e.printStackTrace()
        return
    } catch (e: NullPointerException) {
        runOnUiThread { alert("Failed to create video file") }
        e.printStackTrace()
        return
    } catch (e: LinkageError) {
        runOnUiThread { alert("Failed to provide video codec") }
        e.printStackTrace()
        return
    }

    // These settings run only on a recorder that was just built, and must be set before
    // startVideoRecorder calls start().
    mFrameRecorder?.run {
        format = "mp4"
        sampleRate = this@initVideoRecorder.sampleAudioRateInHz
        frameRate = this@initVideoRecorder.frameRate.toDouble()
        videoCodec = org.bytedeco.javacpp.avcodec.AV_CODEC_ID_H264
        setVideoOption("crf", recorderPreferences.videoRecorderCrf.slug)
        setVideoOption("preset", recorderPreferences.videoRecorderPreset.slug)
        setVideoOption("tune", recorderPreferences.videoRecorderTune.slug)
        logd("VideoRecorderConfig", """
                |Configs:
                |tune ${recorderPreferences.videoRecorderTune.slug}
                |preset ${recorderPreferences.videoRecorderPreset.slug}
                |crf ${recorderPreferences.videoRecorderCrf.slug}
                """.trimMargin())
    }

    logi(RecordManager.LOG_TAG, "mFrameRecorder initialize success")
}

fun RecordManager.startVideoRecorder() {
    if (!mCameraEnabled) {
        return
    }
    logd("FFMPEG-ACTION", "startVideoRecorder")
    try {
        mFrameRecorder?.start()
        // The flag is set only if start() did not throw.
        isVideoRecordingStarted = true
    } catch (e: Exception) {
        loge(RecordManager.LOG_TAG, "Failed to start frame recorder")
        e.printStackTrace()
    }
}

fun RecordManager.stopVideoRecorder() {
    logd("FFMPEG-ACTION", "stopVideoRecorder")
    try {
        // The flag is cleared before stop(), so it stays false even when stop() throws.
        isVideoRecordingStarted = false
        mFrameRecorder?.stop()
    } catch (e: Exception) {
        loge(RecordManager.LOG_TAG, "Failed to stop frame recorder " +
                e.localizedMessage)
        runOnUiThread { alert("Failed to stop frame recorder") }
        e.printStackTrace()
    }

    // Clearing the fragments makes the recorded-time clock start from zero on the next recording.
    mRecordFragmentsTimestamps?.clear()
}

fun RecordManager.releaseVideoRecorder(deleteFile: Boolean) {
    logd("FFMPEG-ACTION", "releaseVideoRecorder")
    // The file is deleted only when a recorder existed, and the field is set to null even if
    // release() fails.
    if (mFrameRecorder != null) {
        try {
            mFrameRecorder?.release()
        } catch (e: Exception) {
            loge(RecordManager.LOG_TAG, "Failed to release frame recorder")
            e.printStackTrace()
        }

        mFrameRecorder = null
        if (deleteFile) {
            RecordingOutputInfo.getInstance().videoFile?.delete()
        }
    }
}

fun RecordManager.startVideoThreadRecording() {
    logd("FFMPEG-ACTION", "try to startVideoThreadRecording")
    if (!mCameraEnabled) {
        return
    }
    logd("FFMPEG-ACTION", "startVideoThreadRecording")
    // Each call creates a new thread with its own prepared frame filter.
    val frameFilter = FFmpegFrameFilterManager.prepareFrameFiler()
    mVideoRecordThread = VideoRecordThread(frameFilter)
    mVideoRecordThread?.start()
}

fun RecordManager.pauseVideoThreadRecording() {
    logd("FFMPEG-ACTION", "pauseVideoThreadRecording")
    if (mRecording) {
        // Closes the open fragment by stamping its end time, so it counts as finished time from
        // now on.
        if (!mRecordFragmentsTimestamps!!.isEmpty()) {
            mRecordFragmentsTimestamps!!.peek().endTimestamp = timestamp()
            runOnUiThread { }
        }

        mRecording = false
    }
}

fun RecordManager.resumeVideoRecording() {
    logd("FFMPEG-ACTION", "try to resumeVideoRecording")
    if (!mCameraEnabled) {
        return
    }
    if (!mRecording) {
        logd("FFMPEG-ACTION", "resumeVideoRecording")
        // A new fragment is pushed on top of the stack. onVideoFrameReceived measures the current
        // elapsed time from its start.
        val recordFragmentTimestamps = RecordFragmentTimestamps()
        recordFragmentTimestamps.startTimestamp = timestamp()

        mRecordFragmentsTimestamps?.push(recordFragmentTimestamps)

        mRecording = true
    }
}

fun RecordManager.stopVideoThreadRecording() {
    logd("FFMPEG-ACTION", "stopVideoThreadRecording")
    if (mVideoRecordThread != null && mVideoRecordThread!!.isRunning) {
        mVideoRecordThread?.stopRunning()
    }

    try {
        // Waits at most 10 seconds. The thread reference is then dropped and both queues are
        // cleared, whether or not the thread has ended.
        mVideoRecordThread?.join(10000L)
    } catch (e: InterruptedException) {
        loge(RecordManager.LOG_TAG, "Failed to join mVideoRecordThread")
        runOnUiThread { alert("Failed to stop recorder thread") }
        e.printStackTrace()
    }

    mVideoRecordThread = null
    mFrameToRecordQueue?.clear()
    mRecycledFrameQueue?.clear()
}

internal fun RecordManager.onVideoFrameReceived(data: ByteArray, camera: Camera) {
    // Requires mRecordFragmentsTimestamps to be non-null, or the !! throws.
    val recordFragments = mRecordFragmentsTimestamps!!

    if (mRecording && mVideoRecordThread != null && mVideoRecordThread!!.isRunning) {
        if (!recordFragments.isEmpty()) {
            // The current fragment is popped so that only the earlier fragments are summed, then
            // pushed back. Example: earlier fragments total 30000 and the current one began 2000
            // ago, giving 32000.
            val currentFragment = recordFragments.pop()
            val totalRecordedTime = calculateTotalRecordedTime(recordFragments)
            recordFragments.push(currentFragment)
            val timestamp = (timestamp() - currentFragment.startTimestamp) +
                    totalRecordedTime
            // 1000 * 60 * 15 = 900000, i.e. 15 minutes if the timestamps are in milliseconds.
            // Going past it completes the recorder process instead of queuing the frame.
            val videoRecordLengthLimit = 1000 * 60 * 15
            if (timestamp > videoRecordLengthLimit) {
                CompatStatusManager.completeRecorderProcess(true)
                return
            }

            // The elapsed value times 1000, e.g. 32000 becomes 32000000.
            val recordingTimestamp = 1000 * timestamp
            // A recycled frame is reused with a new timestamp. Otherwise a preview-sized frame of
            // unsigned bytes with 2 channels is allocated.
            var frameToRecord = mRecycledFrameQueue!!.poll()

            val frame: Frame
            if (frameToRecord != null) {
                frame = frameToRecord.frame
                frameToRecord.timestamp = recordingTimestamp
            } else {
                frame = Frame(mPreviewWidth,
                        mPreviewHeight,
                        Frame.DEPTH_UBYTE, 2)
                frameToRecord = FrameToRecord(recordingTimestamp, frame)
            }

            (frame.image[0].position(0) as ByteBuffer).put(data)
            // If the queue is missing or full, the frame is logged and dropped and is not counted.
            if (mFrameToRecordQueue != null && mFrameToRecordQueue!!.offer(frameToRecord)) {
                mFrameToRecordCount++
            } else {
                logd(RecordManager.LOG_TAG, "mFrameToRecordQueue: failedToOfferFrame, " +
                        "size ${mFrameToRecordQueue!!.size}")
            }
        }
    } else if (mRecording && !recordFragments.empty()) {
        // While recording but the thread is not running, the start of the current fragment keeps
        // moving forward, so that waiting time is not counted.
        recordFragments.peek().startTimestamp = timestamp()
    }

    // Hands the buffer back to the camera so later preview callbacks can reuse it.
    mCamera?.addCallbackBuffer(data)
}

private fun RecordManager.calculateTotalRecordedTime(
        recordFragments: Stack<RecordFragmentTimestamps>): Long {
    // An empty stack sums to 0.
    return recordFragments
            .map { it.duration }
            .sum()
}

fun RecordManager.doneVideoRecord(onDone: () -> Unit) {
    // Completion work and the onDone callback are left to FinishRecordingTask.
    FinishRecordingTask(onDone).execute()
}
fun RecordManager.restartVideoRecording() : AsyncTask<Unit, Int, Unit>? {
    val recordFragment= recorderFragment
    if (!mCameraEnabled){
        return null
    }
    else {
        // Returns null when the camera is disabled. Otherwise it runs the full teardown and
        // rebuild in the background behind a please-wait dialog. releaseVideoRecorder(true)
        // deletes the previous video file before a new one is created.
        return object : ProgressDialogTask<Unit, Int, Unit>(R.string.please_wait) {
            override fun doInBackground(vararg params: Unit?) {
                stopVideoThreadRecording()
                stopVideoRecorder()
                releaseVideoRecorder(true)
                initVideoRecorder()
                startVideoRecorder()
                startVideoThreadRecording()
            }
        }.execute()
    }
}
