/*
 * Decodes the first track of a media file with an AAC decoder whose csd-0 is built by hand from
 * that track's sample rate and channel count. convertAudio sets up the extractor and the decoder.
 * On API 18 and above it then hands off to AACDecoderAndRecorder on a background thread; otherwise
 * it tears them down and reports false. The loop moves extractor samples into the decoder and
 * pulls decoded buffers out, until the decoder signals end of stream or stop() raises the volatile
 * flag. Either way it then creates, and releases, an MPEG-4 muxer file at the input path plus the
 * extension, releases decoder and extractor, and reports true on the UI thread. mExtractor and
 * mDecoder are shared between the two methods, so convertAudio must run first.
 */
package com.ss.scenes.recorder.manager.conversion

import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import com.mcxiaoke.koi.log.logd
import com.mcxiaoke.koi.log.loge
import com.mcxiaoke.koi.log.logv
import com.pawegio.kandroid.runAsync
import com.pawegio.kandroid.runOnUiThread
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

@Deprecated("")
class AudioDecoderThread {

    /**
     * Created by convertAudio; released and set back to null either by its failure paths or by
     * AACDecoderAndRecorder.
     */
    private var mExtractor: MediaExtractor? = null
    private var mDecoder: MediaCodec? = null

    /**
     * Written by stop() from another thread, so volatile makes the change visible to the decode
     * loop.
     */
    @Volatile
    private var eosReceived: Boolean = false
    private var mSampleRate: Int = 0

    @Throws(IOException::class)
    fun convertAudio(inputFile: File, fileExtension: String, callback: (Boolean) -> Unit) {
        // Cleared so a stop() from an earlier run doesn't end this one immediately.
        eosReceived = false

        mExtractor = MediaExtractor()
        try {
            mExtractor!!.setDataSource(inputFile.absolutePath)
        } catch (e: IOException) {
            e.printStackTrace()
            mExtractor!!.release()
            mExtractor = null
            runOnUiThread {
                callback(false)
            }
            return
        }

        mExtractor!!.selectTrack(0) // <= You must select a track. You will read samples from the media from this track!
        // Track 0 supplies the sample rate and channel count that go into the decoder format.
        var oformat = mExtractor!!.getTrackFormat(0)

        mSampleRate = oformat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        var mChannels = oformat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

        var format: MediaFormat? = makeAACCodecSpecificData(MediaCodecInfo.CodecProfileLevel.AACObjectLC,
            mSampleRate, mChannels);

        // For a sample rate missing from the table, the conversion fails and the callback gets
        // false.
        if (format == null) {
            mExtractor!!.release()
            mExtractor = null
            runOnUiThread {
                callback(false)
            }
            return
        }

        mDecoder = MediaCodec.createDecoderByType("audio/mp4a-latm")
        mDecoder!!.configure(format, null, null, 0)

        if (mDecoder == null) {
            loge("DecodeActivity", "Can't find video info!");
            return
        }

        mDecoder!!.start()

        // The API 18 check guards the background step, which creates a MediaMuxer.
        if (Build.VERSION.SDK_INT >= 18) {
            runAsync {
                AACDecoderAndRecorder(inputFile, fileExtension, callback)
            }
        } else {
            mDecoder!!.stop()
            mDecoder!!.release()
            mDecoder = null
            mExtractor!!.release()
            mExtractor = null
            runOnUiThread {
                callback(false)
            }
        }
    }

    /**
     * Returns null when sampleRate isn't in the frequency table; otherwise returns a format with a
     * two-byte csd-0 of profile (5 bits), frequency index (4 bits) and channels (4 bits).
     */
    private fun makeAACCodecSpecificData(audioProfile: Int, sampleRate: Int, channelConfig: Int): MediaFormat? {
        var format = MediaFormat()
        format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm")
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate)
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelConfig)

        var samplingFreq = intArrayOf(
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000
        )

        // Search the Sampling Frequencies
        var sampleIndex = -1
        // Table values are distinct, so at most one index matches.
        for (i in 0..11) {
            if (samplingFreq[i] == sampleRate) {
                logd("TAG", "kSamplingFreq " + samplingFreq[i] + " i : " + i)
                sampleIndex = i
            }
        }

        if (sampleIndex == -1) {
            return null
        }

        // Example: LC profile 2, 44100 Hz (index 4), 2 channels → first byte 2 shl 3 or (4 shr 1)
        // = 0x12, second byte ((4 shl 7) and 0x80) or (2 shl 3) = 0x10.
        var csd = ByteBuffer.allocate(2)
        csd.put((audioProfile shl 3 or (sampleIndex shr 1)).toByte())

        csd.position(1)
        csd.put(((sampleIndex shl 7) and 0x80 or (channelConfig shl 3)).toByte())
        // flip sets position 0 and limit 2 so both bytes are read from csd-0.
        csd.flip()
        format.setByteBuffer("csd-0", csd) // add csd-0

        for (k in 0 until csd.capacity()) {
            loge("TAG", "csd : " + csd.array()[k])
        }

        return format
    }

    fun AACDecoderAndRecorder(inputFile: File, fileExtension: String, callback: (Boolean) -> Unit) {
        var channelConfiguration = AudioFormat.CHANNEL_OUT_STEREO
        var audioEncoding = AudioFormat.ENCODING_PCM_16BIT

        val audioFile = File(inputFile.absolutePath + fileExtension)
        if (audioFile.exists()) {
            audioFile.delete()
        }

        var inputBuffers = mDecoder!!.inputBuffers
        var outputBuffers = mDecoder!!.outputBuffers

        var info = MediaCodec.BufferInfo()

        val muxer = MediaMuxer(audioFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

        val bufferSize = AudioTrack.getMinBufferSize(
            mSampleRate,
            channelConfiguration, audioEncoding
        )

        // Also ends when the decoder reports end of stream, via the break below.
        while (!eosReceived) {
            val inIndex = mDecoder!!.dequeueInputBuffer(TIMEOUT_US.toLong())
            if (inIndex >= 0) {
                val buffer = inputBuffers[inIndex]
                val sampleSize = mExtractor!!.readSampleData(buffer, 0)
                // A negative size means the extractor has no more samples, so an empty
                // end-of-stream buffer is queued instead.
                if (sampleSize < 0) {
                    logd("DecodeActivity", "InputBuffer BUFFER_FLAG_END_OF_STREAM")
                    mDecoder!!.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                } else {
                    mDecoder!!.queueInputBuffer(inIndex, 0, sampleSize, mExtractor!!.getSampleTime(), 0)
                    mExtractor!!.advance()
                }

                // Output is polled once for each input buffer obtained, and not at all on passes
                // where no input buffer was free.
                val outIndex = mDecoder!!.dequeueOutputBuffer(info, TIMEOUT_US.toLong())
                when (outIndex) {
                    MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
                        logd("DecodeActivity", "INFO_OUTPUT_BUFFERS_CHANGED")
                        outputBuffers = mDecoder!!.outputBuffers
                    }

                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val newFormat = mDecoder!!.outputFormat
                        logd("DecodeActivity", "New format $newFormat")
                    }

                    MediaCodec.INFO_TRY_AGAIN_LATER -> logd("DecodeActivity", "dequeueOutputBuffer timed out!")

                    else -> {
                        val buffer = outputBuffers[outIndex]
                        logv("DecodeActivity", "We can't use this buffer but render it due to the API limit, $buffer")
                        // Decoded samples are read out and discarded
                        val chunk = ByteArray(info.size)
                        buffer.get(chunk)
                        buffer.clear()
                        mDecoder!!.releaseOutputBuffer(outIndex, false)
                    }
                }

                // info keeps the flags of the last output dequeue, so this sees end of stream once
                // the decoder has emitted it.
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    logd("DecodeActivity", "OutputBuffer BUFFER_FLAG_END_OF_STREAM")
                    break
                }
            }
        }

        // After the loop, the muxer, decoder and extractor are released and the shared fields
        // nulled, then success is posted; this also happens after stop().
        muxer.release()

        mDecoder!!.stop()
        mDecoder!!.release()
        mDecoder = null
        mExtractor!!.release()
        mExtractor = null

        runOnUiThread {
            callback(true)
        }
    }

    /**
     * Only sets the flag; the worker notices at its next loop check and still runs its teardown.
     */
    fun stop() {
        eosReceived = true
    }

    companion object {
        /**
         * Wait, in microseconds, for each dequeue call.
         */
        private val TIMEOUT_US = 1000
    }
 }
