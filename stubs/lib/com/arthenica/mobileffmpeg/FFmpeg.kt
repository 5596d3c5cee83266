// Stand-in for com.arthenica:mobile-ffmpeg (FFmpeg, Config): hands the arguments to the system's `ffmpeg`
// program, which does the work; only what the app calls.
package com.arthenica.mobileffmpeg

import android.util.Log

object Config {
    const val RETURN_CODE_SUCCESS = 0
    const val RETURN_CODE_CANCEL = 255
}

object FFmpeg {
    private const val TAG = "mobile-ffmpeg"
    @Volatile private var process: Process? = null
    @Volatile private var cancelled = false

    /** Runs `ffmpeg` with [arguments] and waits for it: its exit code, or Config.RETURN_CODE_CANCEL after cancel(). */
    @JvmStatic
    fun execute(arguments: Array<String>): Int {
        cancelled = false
        val started = try {
            // -nostdin: like the library inside the app, the program has no console to ask questions on
            ProcessBuilder(listOf("ffmpeg", "-nostdin") + arguments).redirectErrorStream(true).start()
        } catch (e: java.io.IOException) {
            Log.e(TAG, "ffmpeg could not start", e)
            return 1
        }
        process = started
        started.inputStream.bufferedReader().forEachLine { Log.d(TAG, it) }
        val code = started.waitFor()
        process = null
        return if (cancelled) Config.RETURN_CODE_CANCEL else code
    }

    /** Stops the running execution. */
    @JvmStatic
    fun cancel() {
        cancelled = true
        process?.destroy()
    }
}
