/*
 * Captures 16-bit mono microphone audio at 44100 Hz and feeds it to the frame recorder of
 * RecordManager.activeInstance while that instance is recording. The AudioRecord and its
 * ShortBuffer are created in init, started at the top of run, then stopped and released once
 * stopRunning clears isRunning, so each thread object records only once.
 */
package com.ss.scenes.recorder.manager.thread

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Process
import com.mcxiaoke.koi.log.logd
import com.mcxiaoke.koi.log.loge
import com.ss.scenes.recorder.RecordManager
import java.nio.ShortBuffer

class AudioRecordThread : RunningThread() {
    private var mAudioRecord: AudioRecord?
    private val audioData: ShortBuffer

    override fun run() {

        // Set thread priority
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        logd(LOG_TAG, "mAudioRecord startRecording")
        mAudioRecord?.startRecording()
        this.isRunning = true
        while (this.isRunning) {
            val activeInstance = RecordManager.activeInstance
            // Each pass reads the active instance again, so audio goes to whichever recorder is
            // current and is skipped while none is recording.
            if (activeInstance != null && activeInstance.mRecording && activeInstance.mFrameRecorder != null) {

                // Read from audio record to buffer
                val bufferReadResult = mAudioRecord!!.read(audioData.array(), 0, audioData.capacity())
                // The limit marks how many samples this read filled, so recordSamples sees only
                // this data and not leftovers from a longer earlier read.
                audioData.limit(bufferReadResult)

                // If buffer contains some bytes then send them to recorder (write)
                if (bufferReadResult > 0) {
                    logd(LOG_TAG, "bufferReadResult: $bufferReadResult")

                    // A failed write is logged and the loop goes on, so one bad chunk does not end
                    // capture.
                    try {
                        activeInstance.mFrameRecorder?.recordSamples(audioData)
                    } catch (e: Exception) {
                        loge(LOG_TAG, e.localizedMessage.toString())
                        e.printStackTrace()
                    }
                }
            }
       }
        logd(LOG_TAG, "mAudioRecord stopRecording")
        mAudioRecord?.stop()
        mAudioRecord?.release()
        mAudioRecord = null
        logd(LOG_TAG, "mAudioRecord released")

    }

    override fun stopRunning() {
        super.stopRunning()

        // Stop thread in case it is in sleeping thread
        if (this.getState() == Thread.State.WAITING) {
            logd("AudioRecordThreadOrder", "Thread is interrupted")
            interrupt()
        }
    }

    companion object {
        private const val LOG_TAG = "AudioRecordThread"
    }

    init {
        val audioSource = MediaRecorder.AudioSource.MIC
        val minBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT)
        mAudioRecord = AudioRecord(audioSource, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize)
        // minBufferSize counts bytes, so a ShortBuffer of that many shorts holds twice the minimum
        // number of bytes.
        audioData = ShortBuffer.allocate(minBufferSize)
    }
}
