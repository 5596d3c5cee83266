/*
 * Converts an audio file to MP3 by running an FFmpeg command through the libffmpeg wrapper, which
 * reports back asynchronously. The callback gets true on success and false on failure or when
 * another command is already running. The ffmpeg field is set only while a conversion may be
 * running and is cleared on every outcome and on cancel(). That way cancel() kills processes only
 * when a conversion is in flight. startTime is used to log the elapsed time on success.
 */
package com.ss.scenes.recorder.manager.conversion

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import com.mcxiaoke.koi.log.logd
import com.mcxiaoke.koi.log.loge
import com.ss.App
import java.io.File

class FFmpegAudioConversionManager : AudioFileConverter {
    private var ffmpeg: FFmpeg? = null
    private var startTime: Long = 0

    override fun convertFile(inputFile: File, outputFileName: String, callback: (success: Boolean) -> Unit) {
        startTime = System.currentTimeMillis()

        logd(FileConversionManager.LOG_TAG, "inputFile " + inputFile.absolutePath + " outputFileName " + outputFileName)
        logd(FileConversionManager.LOG_TAG, "Start audio conversion")
        startTime = System.currentTimeMillis()

        // -y overwrites an existing output, -ss 00:00:00.025 skips the first 25 ms of input, and
        // -f mp3 forces MP3 whatever the output name's extension.
        val cmd = arrayOf("-y", "-i", inputFile.absolutePath,
                "-ss", "00:00:00.025",
                "-f", "mp3", outputFileName)

        ffmpeg = FFmpeg.getInstance(App.context)
        try {
            ffmpeg?.execute(cmd, object : ExecuteBinaryResponseHandler() {
                override fun onStart() {}

                override fun onFinish() {}

                override fun onProgress(message: String?) {}

                override fun onSuccess(message: String?) {
                    ffmpeg = null
                    // Logs the elapsed milliseconds since convertFile started.
                    logd(FileConversionManager.LOG_TAG, "merging " + (System.currentTimeMillis() - startTime))
                    logd(FileConversionManager.LOG_TAG, "Finish audio conversion")
                    callback.invoke(true)
                }

                override fun onFailure(message: String?) {
                    ffmpeg = null
                    loge(FileConversionManager.LOG_TAG, message.toString())
                    callback.invoke(false)
                }
            })
        } catch (e: FFmpegCommandAlreadyRunningException) {
            // Another FFmpeg command is already running, so the request is refused and the
            // callback reports false at once, on the caller's thread.
            ffmpeg = null
            callback.invoke(false)
        }
    }

    override fun cancel() {
        // Logs true when no conversion is tracked, in which case nothing is killed.
        logd(FileConversionManager.LOG_TAG, "Cancel audio conversion " + (ffmpeg == null))
        ffmpeg?.killRunningProcesses()
        ffmpeg = null
    }
}
