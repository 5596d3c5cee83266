/*
 * Stops the active recording behind the processing dialog. The video preview is paused on the UI
 * thread, then the recorder thread is stopped and the recorder is stopped and released off the UI
 * thread, and finally onDone runs on the UI thread.
 */
package com.ss.scenes.recorder.task

import com.mcxiaoke.koi.log.logd
import com.ss.R
import com.ss.scenes.recorder.RecordManager
import com.ss.scenes.recorder.RecordingOutputInfo
import com.ss.scenes.recorder.pauseVideoPreview
import com.ss.scenes.recorder.releaseVideoRecorder
import com.ss.scenes.recorder.stopVideoRecorder
import com.ss.scenes.recorder.stopVideoThreadRecording

class FinishRecordingTask(val onDone: () -> Unit) : ProgressDialogTask<Unit, Unit, Unit>(R.string.processing) {

    override fun onPreExecute() {
        super.onPreExecute()
        val instance = RecordManager.activeInstance
                ?: return
        instance.pauseVideoPreview()
    }

    override fun doInBackground(vararg params: Unit?) {
        val instance = RecordManager.activeInstance
                ?: return
        // Stops the recording thread before stopping and releasing the recorder it feeds.
        instance.stopVideoThreadRecording()
        instance.stopVideoRecorder()
        instance.releaseVideoRecorder(false)
    }

    override fun onPostExecute(result: Unit) {
        super.onPostExecute(result)
        logd(RecordManager.LOG_TAG, RecordingOutputInfo.getInstance().videoFile?.path.toString())
        onDone()
    }
}
