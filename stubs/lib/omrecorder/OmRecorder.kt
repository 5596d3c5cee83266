// Stand-in for omrecorder (OmRecorder, Recorder, PullTransport, PullableSource, AudioRecordConfig, AudioChunk,
// WriteAction): records from android.media.AudioRecord into a WAV file; only what the app calls.
package omrecorder

import android.media.AudioFormat
import android.media.AudioRecord
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import kotlin.math.abs
import kotlin.math.log10

interface AudioRecordConfig {
    val audioSource: Int
    val audioEncoding: Int
    val channelPositionMask: Int
    val frequency: Int

    class Default(
        override val audioSource: Int,
        override val audioEncoding: Int,
        override val channelPositionMask: Int,
        override val frequency: Int
    ) : AudioRecordConfig
}

interface PullableSource {
    val config: AudioRecordConfig

    class Default(override val config: AudioRecordConfig) : PullableSource
}

/** One buffer of 16-bit samples read from the microphone. */
class AudioChunk(private val samples: ShortArray, private val count: Int) {
    /** Loudest sample in decibels (0 for silence, about 90 for full scale). */
    fun maxAmplitude(): Double {
        var max = 0
        for (i in 0 until count) max = maxOf(max, abs(samples[i].toInt()))
        return if (max == 0) 0.0 else 20 * log10(max.toDouble())
    }

    /** The samples as little-endian bytes, as a WAV file holds them. */
    fun toBytes(): ByteArray {
        val bytes = ByteArray(count * 2)
        for (i in 0 until count) {
            bytes[2 * i] = samples[i].toInt().toByte()
            bytes[2 * i + 1] = (samples[i].toInt() shr 8).toByte()
        }
        return bytes
    }
}

fun interface WriteAction {
    fun execute(audioChunk: AudioChunk, outputStream: OutputStream)
}

interface PullTransport {
    fun interface OnAudioChunkPulledListener {
        fun onAudioChunkPulled(audioChunk: AudioChunk)
    }

    val source: PullableSource
    val onAudioChunkPulled: OnAudioChunkPulledListener?
    val writeAction: WriteAction

    class Default(
        override val source: PullableSource,
        override val onAudioChunkPulled: OnAudioChunkPulledListener?,
        override val writeAction: WriteAction
    ) : PullTransport
}

interface Recorder {
    fun startRecording()
    fun pauseRecording()
    fun resumeRecording()
    fun stopRecording()
}

object OmRecorder {
    @JvmStatic
    fun wav(transport: PullTransport, file: File): Recorder = WavRecorder(transport, file)
}

private class WavRecorder(private val transport: PullTransport, private val file: File) : Recorder {
    private val config = transport.source.config
    private val channels = if (config.channelPositionMask == AudioFormat.CHANNEL_IN_STEREO) 2 else 1
    private var audioRecord: AudioRecord? = null
    private var output: FileOutputStream? = null
    private var thread: Thread? = null
    @Volatile private var recording = false
    @Volatile private var paused = false
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun startRecording() {
        val bufferSize = maxOf(AudioRecord.getMinBufferSize(config.frequency, config.channelPositionMask, config.audioEncoding), 4096)
        val record = AudioRecord(config.audioSource, config.frequency, config.channelPositionMask, config.audioEncoding, bufferSize)
        val out = FileOutputStream(file)
        out.write(ByteArray(HEADER_SIZE)) // the header is written at stop, when the sizes are known
        audioRecord = record
        output = out
        recording = true
        paused = false
        record.startRecording()
        thread = Thread {
            val buffer = ShortArray(bufferSize / 2)
            // when the samples are due in real time: a source that answers at once is read no faster
            var dueNanos = System.nanoTime()
            while (recording) {
                if (paused) { Thread.sleep(10); dueNanos = System.nanoTime(); continue }
                val read = record.read(buffer, 0, buffer.size)
                if (read <= 0) { Thread.sleep(10); continue }
                val chunk = AudioChunk(buffer.copyOf(read), read)
                transport.onAudioChunkPulled?.let { listener -> mainHandler.post { listener.onAudioChunkPulled(chunk) } }
                transport.writeAction.execute(chunk, out)
                dueNanos += read * 1_000_000_000L / (config.frequency * channels)
                val waitMillis = (dueNanos - System.nanoTime()) / 1_000_000
                if (waitMillis > 0) Thread.sleep(waitMillis)
            }
        }.apply { start() }
    }

    override fun pauseRecording() {
        paused = true
        audioRecord?.stop()
    }

    override fun resumeRecording() {
        audioRecord?.startRecording()
        paused = false
    }

    override fun stopRecording() {
        val record = audioRecord ?: return
        recording = false
        thread?.join()
        record.stop()
        record.release()
        output?.close()
        audioRecord = null
        output = null
        thread = null
        writeHeader()
    }

    private fun writeHeader() {
        val bits = if (config.audioEncoding == AudioFormat.ENCODING_PCM_8BIT) 8 else 16
        val dataSize = (file.length() - HEADER_SIZE).toInt()
        val byteRate = config.frequency * channels * bits / 8
        val header = java.nio.ByteBuffer.allocate(HEADER_SIZE).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + dataSize); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(channels.toShort())
            putInt(config.frequency); putInt(byteRate); putShort((channels * bits / 8).toShort()); putShort(bits.toShort())
            put("data".toByteArray()); putInt(dataSize)
        }
        RandomAccessFile(file, "rw").use { it.write(header.array()) }
    }

    companion object {
        const val HEADER_SIZE = 44
    }
}
