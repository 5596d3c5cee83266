/*
 * Converts an audio file to mp3 with a blocking mobile-ffmpeg call and reports the outcome to the
 * callback before convertFile returns. cancel asks the library to stop the running command, which
 * makes that call end with the cancel code.
 */
package com.ss.scenes.recorder.manager.conversion

import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import com.mcxiaoke.koi.log.logd
import com.mcxiaoke.koi.log.loge
import java.io.File

class NewFFmpegAudioConversionManager : AudioFileConverter {

    private var startTime: Long = 0

    override fun convertFile(inputFile: File, outputFileName: String, callback: (isSuccess: Boolean) -> Unit) {
        startTime = System.currentTimeMillis()
        logd(FileConversionManager.LOG_TAG, "inputFile ${inputFile.absolutePath} outputFileName $outputFileName")
        logd(FileConversionManager.LOG_TAG, "Start audio conversion")
        startTime = System.currentTimeMillis()

        // Synchronous FFmpeg run: skip the first 25 ms and write the result as mp3
        val ffmpegCommand = arrayOf(
            "-y",
            "-i",
            inputFile.absolutePath,
            "-ss",
            "00:00:00.025",
            "-f",
            "mp3",
            outputFileName
        )

        // Blocks until FFmpeg ends; FileConversionManager calls this on an io thread.
        val returnCode = FFmpeg.execute(ffmpegCommand)

        when (returnCode) {
            Config.RETURN_CODE_SUCCESS -> {
                logd(FileConversionManager.LOG_TAG, "merging ${System.currentTimeMillis() - startTime}")
                logd(FileConversionManager.LOG_TAG, "Finish audio conversion")
                callback.invoke(true)
            }

            // Reached when cancel stops the run, and reported as a plain failure.
            Config.RETURN_CODE_CANCEL -> {
                loge(FileConversionManager.LOG_TAG, "Async command execution cancelled by user.")
                callback.invoke(false)
            }

            else -> {
                loge(
                    FileConversionManager.LOG_TAG,
                    "Async command execution failed with returnCode=$returnCode"
                )
                callback.invoke(false)
            }
        }
    }

    /**
     * FFmpeg.cancel is a static library call, not bound to this object's command.
     */
    override fun cancel() = run {
        logd(FileConversionManager.LOG_TAG, "Cancel audio conversion ")
        FFmpeg.cancel()
    }
}
