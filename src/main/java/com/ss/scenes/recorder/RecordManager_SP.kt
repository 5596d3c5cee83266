/*
 * Runs a recording session's audio through SPPlayerWrapper for playback and an omrecorder WAV
 * recorder for the voice, with each step gated by flags that say whether the player or the
 * recorder takes part. The functions form a lifecycle: init sets up the player, prepare builds the
 * recorder and loads sources, start and pause or stop follow, and release ends it. prepareSP names
 * the WAV file from the branch id and resets isRecordingStarted. startSP reads that flag so it
 * resumes a paused recorder instead of starting it again, and releaseSP clears audioRecorder.
 */
package com.ss.scenes.recorder

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.MediaRecorder
import com.mcxiaoke.koi.log.logd
import com.pawegio.kandroid.runDelayed
import com.ss.App
import com.ss.R
import com.ss.common.extensions.alert
import com.ss.scenes.recorder.base.RecordConstants
import com.ss.scenes.recorder.manager.StatusRecording
import java.io.File
import omrecorder.AudioRecordConfig
import omrecorder.OmRecorder
import omrecorder.PullTransport
import omrecorder.PullableSource
import org.at.sp.SPPlayerWrapper

fun RecordManager.initSP(player: Boolean, recorder: Boolean) {
    val audioManager = App.context!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // This is the output frames-per-buffer value, not a sample rate. It is used as the player's
    // buffer size; a device that reports none (null) gives 0.
    val nativeOutputSampleRate = audioManager
        .getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
    val bufferSize = nativeOutputSampleRate?.toInt() ?: 0
    logd("SP", "Buffer size $bufferSize")

    if (player) {
        logd("AUDIOPLAYER", "initAudioPlayer")
        // The player runs at 44.1 kHz, the same rate the recorder uses in prepareSP; the recorder
        // flag has no effect here.
        SPPlayerWrapper.init(RecordConstants.basePath, 44100, bufferSize)
    }
}

fun RecordManager.prepareSP(player1: Boolean, player2: Boolean, recorder: Boolean) {
    // A fresh mono 16-bit 44.1 kHz microphone source for each recording
    fun getSource(): PullableSource =
        PullableSource.Default(
            AudioRecordConfig.Default(
                MediaRecorder.AudioSource.MIC, AudioFormat.ENCODING_PCM_16BIT,
                AudioFormat.CHANNEL_IN_MONO, 44100
            )
        )

    if (recorder) {
        // The file name depends only on the branch id, so recording again for the same branch uses
        // the same path.
        val audioFileName = "ss-voice-" + RecordingInputInfo.getInstance().branchId + ".wav"
        RecordingOutputInfo.getInstance().audioFile = File(RecordConstants.basePath + "/" +
                audioFileName)
        RecordingOutputInfo.getInstance().audioFile.parentFile.mkdirs()

        audioRecorder = OmRecorder.wav(PullTransport.Default(getSource(), { audio ->
            val maxAmplitude = audio.maxAmplitude().toFloat() - 50
            val amplitude = maxAmplitude * RecordingOutputInfo.getInstance().voiceVolTemp / 50f
            val value = Math.max(amplitude, 0f)
            StatusRecording.refreshPeekBar(value)
        }, { audio, outputStream ->
            val bytes = audio.toBytes()
            // The raw PCM bytes of every pulled chunk go straight into the WAV output stream.
            outputStream.write(bytes)
        }), RecordingOutputInfo.getInstance().audioFile)

        // This makes the first startSP call startRecording on the new recorder rather than
        // resumeRecording.
        isRecordingStarted = false
        logd("AUDIORECORDER", "startVideoThreadRecording")
    }

    if (player1) {
        val musicFilePath = RecordingInputInfo.getInstance().musicFile?.absolutePath
        if (musicFilePath == null) {
            alert("Failed to load backing track audio file")
            // With no backing track the recorder is closed and no player source is prepared,
            // although the recorder built above stays in audioRecorder.
            RecordManager.activeInstance?.closeRecorder()
            return
        }

        if (player2) {
            logd("AUDIOPLAYER", "prepareAudioPlayer 2")
            // With player2 set, this session's voice WAV is the first source and the backing track
            // is the second.
            SPPlayerWrapper.prepare(RecordingOutputInfo.getInstance().audioFile.absolutePath, musicFilePath)
        } else {
            logd("AUDIOPLAYER", "prepareAudioPlayer 1")
            SPPlayerWrapper.prepare(musicFilePath, null)
        }
    }
}

fun RecordManager.startSP(player: Boolean, recorder: Boolean) {
    val fragment = recorderFragment

    if (player) {
        logd("AUDIOPLAYER", "startAudioPlayer")
        logd("VIDEOPREVIEW", "start audio from ${fragment?.previewProgressSeekbar?.progress}")
        // The sync offset is set before every play, so a changed syncTemp applies from the next
        // start.
        SPPlayerWrapper.setSync(RecordingOutputInfo.getInstance().syncTemp)
        SPPlayerWrapper.play()
    }
    if (recorder) {
        logd("AUDIORECORDER", "resumeVideoRecording")
        try {
            if (isRecordingStarted) {
                audioRecorder?.resumeRecording()
            } else {
                audioRecorder?.startRecording()
                isRecordingStarted = true
            }
        }
        catch (ex: Exception) {
            ex.printStackTrace()
            alert("No space left on device")
        }
    }
}

fun RecordManager.pauseSP(player: Boolean, recorder: Boolean) {
    if (recorder) {
        logd("AUDIORECORDER", "pauseVideoThreadRecording")
        audioRecorder?.pauseRecording()
        // The level bar is set to 0 after 200 ms rather than at once.
        runDelayed(200) {
            StatusRecording.refreshPeekBar(0f)
        }
    }

    if (player) {
        logd("AUDIOPLAYER", "pauseAudioPlayer")
        SPPlayerWrapper.pause()
    }
}

fun RecordManager.stopSP(player: Boolean, recorder: Boolean) {
    if (recorder) {
        try {
            logd("AUDIORECORDER", "stopVideoThreadRecording")
            audioRecorder?.stopRecording()
            runDelayed(200) {
                StatusRecording.refreshPeekBar(0f)
            }
        } catch (ex: NullPointerException) {
            logd("AUDIORECORDER", "stop exception")
            ex.printStackTrace()
        } catch (ex: IllegalStateException) {
            ex.printStackTrace()
        } catch (ex: Exception) {
            ex.printStackTrace()
            alert(R.string.failed_to_save_audio)
        }
    }

    if (player) {
        logd("AUDIOPLAYER", "stopAudioPlayer")
        SPPlayerWrapper.stop()
    }
}

fun RecordManager.releaseSP(player: Boolean, recorder: Boolean) {
    if (recorder) {
        logd("AUDIORECORDER", "release")
        try {
            audioRecorder?.stopRecording()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        audioRecorder = null
    }

    if (player) {
        logd("AUDIOPLAYER", "releaseAudioPlayer")
        SPPlayerWrapper.release()
    }
}

fun RecordManager.checkActionStart(): Boolean {
    // Always true, so starting is never blocked.
    return true
}
