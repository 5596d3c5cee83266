/*
 * Runs an FFmpeg command array on the calling thread and reports the outcome through the callback:
 * true only for the success code, false for cancellation or any other return code, each logged
 * under the conversion manager's tag.
 */
package com.ss.scenes.recorder.manager.merge

import com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL
import com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS
import com.arthenica.mobileffmpeg.FFmpeg
import com.mcxiaoke.koi.log.loge
import com.mcxiaoke.koi.log.logd
import com.ss.scenes.recorder.manager.conversion.FileConversionManager

class NewFFmpegRecordingMerger : RecordingMerger {
    override fun mergeFiles(cmd: Array<String>, callback: (Boolean) -> Unit) {
        // execute blocks until the command ends, so the callback runs on this thread before
        // mergeFiles returns.
        val rc = FFmpeg.execute(cmd)
        when (rc) {
            RETURN_CODE_SUCCESS -> {
                logd(FileConversionManager.LOG_TAG, "Finish files merging")
                callback(true)
            }
            RETURN_CODE_CANCEL -> {
                loge(FileConversionManager.LOG_TAG, "Async command execution cancelled by user.")
                callback(false)
            }
            else -> {
                loge(FileConversionManager.LOG_TAG, "Async command execution failed with returnCode=$rc")
                callback(false)
            }
        }
    }
}
