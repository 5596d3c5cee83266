// Stand-in for org.at.sp (SPPlayerWrapper), the native audio engine, which is a device: a plain player that
// loads the files it is given, keeps position, duration and settings, and tells its listener about
// loading and completion. It makes no sound.
package org.at.sp

import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.io.RandomAccessFile

object SPPlayerWrapper {

    interface Listener {
        fun onLoadSuccess() {}
        fun onLoadFailed() {}
        fun onPlayCompleted() {}
    }

    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private var listener: Listener? = null
    private var durationMs = 0
    private var basePositionMs = 0.0
    private var playingSince = -1L // uptime when play started, -1 while not playing
    private var pitch = 0
    private var sync = 0
    private val volumes = FloatArray(2) { 1f }
    private var needMMSB = false
    private val completion = Runnable {
        basePositionMs = durationMs.toDouble()
        playingSince = -1L
        listener?.onPlayCompleted()
    }

    fun init(tempPath: String, sampleRate: Int, bufferSize: Int) {
        release()
    }

    fun setListenr(listener: Listener?) {
        this.listener = listener
    }

    /** Loads [path] and, when given, [secondPath] to play with it; the listener hears the outcome. */
    fun prepare(path: String, secondPath: String?) {
        stop()
        val durations = listOfNotNull(path, secondPath).map { durationOf(it) }
        val loaded = durations.all { it != null }
        durationMs = if (loaded) durations.maxOf { it!! } else 0
        handler.post { if (loaded) listener?.onLoadSuccess() else listener?.onLoadFailed() }
    }

    fun play() {
        if (playingSince >= 0 || durationMs <= 0) return
        playingSince = SystemClock.uptimeMillis()
        handler.postDelayed(completion, (durationMs - basePositionMs).toLong().coerceAtLeast(0))
    }

    fun pause() {
        basePositionMs = position()
        playingSince = -1L
        handler.removeCallbacks(completion)
    }

    fun stop() {
        pause()
        basePositionMs = 0.0
    }

    fun release() {
        stop()
        durationMs = 0
    }

    fun seek(positionMs: Int) = seek(positionMs.toDouble())

    fun seek(positionMs: Double) {
        val wasPlaying = playing()
        pause()
        basePositionMs = positionMs.coerceIn(0.0, durationMs.toDouble())
        if (wasPlaying) play()
    }

    /** Milliseconds played. */
    fun position(): Double =
        if (playingSince < 0) basePositionMs
        else minOf(basePositionMs + (SystemClock.uptimeMillis() - playingSince), durationMs.toDouble())

    /** Milliseconds of the longer loaded file. */
    fun duration(): Int = durationMs

    fun playing(): Boolean = playingSince >= 0

    fun setPitch(pitch: Int) { this.pitch = pitch }

    fun setSync(syncMs: Int) { sync = syncMs }

    fun setVolume(channel: Int, volume: Float) { volumes[channel] = volume }

    fun changeNeedMMSB(enabled: Boolean) { needMMSB = enabled }

    /** The file's length in ms, or null where it can't be read. */
    private fun durationOf(path: String): Int? {
        val file = File(path)
        if (!file.canRead() || file.length() == 0L) return null
        try {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(path)
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toIntOrNull()?.let { return it }
            } finally {
                retriever.release()
            }
        } catch (e: RuntimeException) {
            // not a format the platform reads: the headers below are tried
        }
        return RandomAccessFile(file, "r").use { headerDuration(it) }
    }

    /** Duration from a WAV header or an MP4/M4A movie header ("mvhd"). */
    private fun headerDuration(f: RandomAccessFile): Int? {
        val head = ByteArray(minOf(f.length(), 1 shl 20).toInt())
        f.readFully(head)
        val buffer = java.nio.ByteBuffer.wrap(head)
        if (head.size >= 44 && String(head, 0, 4) == "RIFF" && String(head, 8, 4) == "WAVE") {
            buffer.order(java.nio.ByteOrder.LITTLE_ENDIAN)
            val byteRate = buffer.getInt(28)
            return if (byteRate > 0) ((f.length() - 44) * 1000 / byteRate).toInt() else null
        }
        val mvhd = String(head, Charsets.ISO_8859_1).indexOf("mvhd")
        if (mvhd < 0 || mvhd + 32 > head.size) return null
        val version = head[mvhd + 4].toInt()
        val (timescale, duration) =
            if (version == 1) buffer.getInt(mvhd + 24).toLong() to buffer.getLong(mvhd + 28)
            else buffer.getInt(mvhd + 16).toLong() to (buffer.getInt(mvhd + 20).toLong() and 0xffffffffL)
        return if (timescale > 0) (duration * 1000 / timescale).toInt() else null
    }
}
