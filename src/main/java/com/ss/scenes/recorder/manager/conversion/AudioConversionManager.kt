/*
 * Encodes a raw audio file into AAC inside an MPEG-4 container on a background thread, then
 * reports the result through a Boolean callback posted to the UI thread. The input bytes are
 * handed to the encoder unchanged and are treated as 16-bit mono samples at 48 kHz. Each pass of
 * the main loop first fills every free encoder input buffer from the file, then drains encoded
 * output into the muxer. The muxer is started only when the encoder reports its output format. A
 * single running byte count drives both the sample timestamps and the progress log. The job ends
 * once the last dequeued output buffer carries the end-of-stream flag.
 */
package com.ss.scenes.recorder.manager.conversion

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import android.os.Process
import com.mcxiaoke.koi.log.logd
import com.mcxiaoke.koi.log.loge
import com.mcxiaoke.koi.log.logv
import com.pawegio.kandroid.runAsync
import com.pawegio.kandroid.runOnUiThread
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

@Deprecated("")
class AudioConversionManager : AudioFileConverter {
    /**
     * Returns at once; the conversion runs inside runAsync, and on the paths shown the outcome
     * reaches the caller only through finishTask.
     */
    override fun convertFile(inputFile: File, outputFileName: String, callback: (Boolean) -> Unit) {
        // MediaMuxer needs API 18, so older devices get false before any file is opened.
        if (Build.VERSION.SDK_INT < 18) {
            finishTask(false, callback)
            return
        }
        runAsync {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)

            var fileInputStream: FileInputStream? = null
            var mediaMuxer: MediaMuxer? = null
            var encoder: MediaCodec? = null
            try {
                fileInputStream = FileInputStream(inputFile)
                val tempOutputFile = File(outputFileName)
                // An existing file at the output path is removed so the muxer writes a fresh
                // container.
                if (tempOutputFile.exists()) {
                    tempOutputFile.delete()
                }
                mediaMuxer = MediaMuxer(tempOutputFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

                // One channel at SAMPLING_RATE; the input file's layout must match this, because
                // its bytes are never resampled or converted.
                var outputFormat = MediaFormat.createAudioFormat(
                    COMPRESSED_AUDIO_FILE_MIME_TYPE, SAMPLING_RATE, 1
                )
                outputFormat.setInteger(
                    MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC
                )
                outputFormat.setInteger(
                    MediaFormat.KEY_BIT_RATE,
                    COMPRESSED_AUDIO_FILE_BIT_RATE
                )
                outputFormat.setInteger(
                    MediaFormat.KEY_MAX_INPUT_SIZE,
                    16384
                )

                encoder = MediaCodec.createEncoderByType(
                    COMPRESSED_AUDIO_FILE_MIME_TYPE
                )
                encoder.configure(
                    outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE
                )
                encoder.start()
                // Buffer arrays are fetched once; only the output array is refreshed, on
                // INFO_OUTPUT_BUFFERS_CHANGED.
                val encoderInputBuffers = encoder.inputBuffers
                var encoderOutputBuffers = encoder.outputBuffers
                val encoderOutputBuffersInfo = MediaCodec.BufferInfo()

                val tempBuffer: ByteArray = ByteArray(BUFFER_SIZE)
                var hasMoreData = true
                // Holds the timestamp for the next buffer to be queued, so the first buffer is
                // stamped 0.
                var presentationTimeUs = 0.0

                var totalBytesRead = 0
                var audioTrackIdx = 0

                while (true) {
                    // Feed raw input while the encoder has free input buffers
                    var inputBufIndex = 0
                    // Stops feeding when no input buffer frees up within the timeout (index -1),
                    // or once end of stream has been queued.
                    while (inputBufIndex != -1 && hasMoreData) {
                        inputBufIndex = encoder.dequeueInputBuffer(CODEC_TIMEOUT_IN_MS.toLong())
                        logd("AudioConversionManager", "inputBufIndex $inputBufIndex")
                        if (inputBufIndex >= 0) {
                            val inputBuffer = encoderInputBuffers[inputBufIndex]
                            inputBuffer.clear()
                            // After clear() the limit equals the capacity, so each read asks for
                            // up to one full encoder input buffer.
                            val sz = inputBuffer.limit()

                            val read = fileInputStream.read(tempBuffer, 0, sz)
                            logd("AudioConversionManager", "bytesRead $read dstBuf.limit() ${inputBuffer.limit()}")
                            // At end of file an empty buffer flagged END_OF_STREAM is queued; no
                            // data is put into it.
                            if (read == -1) {
                                encoder.queueInputBuffer(
                                    inputBufIndex, 0, 0, presentationTimeUs.toLong(), MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                )

                                hasMoreData = false
                            } else {
                                totalBytesRead += read
                                inputBuffer.put(tempBuffer, 0, read)
                                encoder.queueInputBuffer(
                                    inputBufIndex, 0, read, presentationTimeUs.toLong(), 0
                                )
                                logd("AudioConversionManager", "inputBufIndex presentationTimeUs $presentationTimeUs")
                                // Bytes divided by 2 gives samples, then samples are converted to
                                // microseconds; e.g. 96000 bytes read → 48000 samples × 1000000 /
                                // 48000 = 1000000 µs for the next buffer.
                                presentationTimeUs = ((totalBytesRead / 2) * 1000000L / (SAMPLING_RATE)).toDouble()
                            }
                        }
                    }

                    // Drain encoded output into the muxer
                    var outputBufIndex = 0
                    // Drains until the encoder has nothing ready within the timeout, handling
                    // buffers and status codes as they come.
                    while (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        outputBufIndex = encoder.dequeueOutputBuffer(encoderOutputBuffersInfo, CODEC_TIMEOUT_IN_MS.toLong())
                        logd("AudioConversionManager", "outputBufIndex $outputBufIndex")
                        if (outputBufIndex >= 0) {
                            val encodedData = encoderOutputBuffers[outputBufIndex]
                            logd(
                                "AudioConversionManager",
                                "outputBuf offset ${encoderOutputBuffersInfo.offset} size ${encoderOutputBuffersInfo.size} presentationTimeUs ${encoderOutputBuffersInfo.presentationTimeUs} encodedData.limit ${encodedData.limit()}"
                            )

                            // Narrows the buffer to the valid encoded range so the muxer reads
                            // only that slice.
                            encodedData.position(encoderOutputBuffersInfo.offset)
                            encodedData.limit(encoderOutputBuffersInfo.offset + encoderOutputBuffersInfo.size)

                            // Codec-config buffers with data are handed back to the encoder
                            // without being written; only media samples reach the muxer.
                            if ((encoderOutputBuffersInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                                && encoderOutputBuffersInfo.size != 0
                            ) {
                                encoder.releaseOutputBuffer(outputBufIndex, false)
                            } else {
                                mediaMuxer.writeSampleData(
                                    audioTrackIdx, encoderOutputBuffers[outputBufIndex], encoderOutputBuffersInfo
                                )
                                encoder.releaseOutputBuffer(outputBufIndex, false)
                            }
                        } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            outputFormat = encoder.outputFormat
                            logv("AudioConversionManager", "Output format changed - $outputFormat")
                            // The track must be added and the muxer started before any
                            // writeSampleData call; until then audioTrackIdx stays 0.
                            audioTrackIdx = mediaMuxer.addTrack(outputFormat)
                            mediaMuxer.start()
                        } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            loge("AudioConversionManager", "Output buffers changed during encode!")
                            encoderOutputBuffers = encoder.outputBuffers
                        } else if (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                            loge("AudioConversionManager", "Unknown return code from dequeueOutputBuffer - $outputBufIndex")
                        }
                    }
                    // Percent of the input consumed, e.g. 240000 of 960000 bytes → 25.
                    logv(
                        "AudioConversionManager",
                        "Conversion % - ${Math.round((totalBytesRead.toFloat() / inputFile.length().toFloat()) * 100.0).toInt()}"
                    )
                    // encoderOutputBuffersInfo keeps the flags of the last output buffer dequeued.
                    // The job ends once those flags include end of stream.
                    if ((encoderOutputBuffersInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // Stream, muxer and callback are handled here; the finally block still
                        // runs after this return and also releases the encoder.
                        fileInputStream.close()

                        mediaMuxer.stop()
                        mediaMuxer.release()
                        logv("AudioConversionManager", "Compression done ...")
                        finishTask(true, callback)
                        return@runAsync
                    }
                }
            } catch (e: FileNotFoundException) {
                loge("AudioConversionManager", "File not found!", e)
                finishTask(false, callback)
            } catch (e: IOException) {
                loge("AudioConversionManager", "IO exception!", e)
                finishTask(false, callback)

            } finally {
                // Runs on every exit from the try, success or caught exception, so the encoder is
                // released in each of those cases.
                fileInputStream?.close()
                mediaMuxer?.release()
                encoder?.release()
            }
        }
    }

    /**
     * Posts the result to the UI thread, so callers receive it there whichever thread finished the
     * work.
     */
    internal fun finishTask(success: Boolean, callback: (Boolean) -> Unit) {
        runOnUiThread { callback(success) }
    }

    companion object {
        const val LOGTAG = "AudioConversionManager"

        /**
         * Size of the scratch array that file reads pass through before they are copied into an
         * encoder input buffer.
         */
        const val BUFFER_SIZE = 48000
        const val CODEC_TIMEOUT_IN_MS = 5000
        /**
         * Used both in the encoder format and in the timestamp arithmetic, so both stay
         * consistent.
         */
        const val SAMPLING_RATE = 48000

        const val COMPRESSED_AUDIO_FILE_BIT_RATE = 128000 // 128kbps
        const val COMPRESSED_AUDIO_FILE_MIME_TYPE = "audio/mp4a-latm"
    }
}
