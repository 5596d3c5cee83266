/*
 * Keeps the output settings and results of one recording in a lazily created shared instance.
 * Volume, pitch and sync each have a committed and a pending copy: edits go into the Temp fields,
 * and saveTemporaryValues copies all four into the committed ones. clearInstance discards
 * everything, so the next getInstance starts again from the defaults, including the ones read from
 * Pref.
 */
package com.ss.scenes.recorder

import com.mcxiaoke.koi.log.logd
import com.ss.common.Pref
import com.ss.common.backend.api.LyricsPart
import com.ss.common.backend.api.RecordingResponse
import java.io.File

class RecordingOutputInfo {

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var audioFile: File
    var videoFile: File? = null
    var mergedFilePath: String? = null
    var uploadState: UploadState = UploadState.NONE
    var uploadedRecording: RecordingResponse? = null
    var musicVol: Float = 1.0f
    var voiceVol: Float = Pref.recordMicVolumeDefault
    var voiceRecordVol: Float = 1.0f

    // pending values, applied by saveTemporaryValues()
    var musicVolTemp: Float = musicVol
    var voiceVolTemp: Float = voiceVol
    var pitch: Int = 0
    var pitchTemp: Int = pitch

    var sync: Int = Pref.recordSyncDefault

    var syncTemp: Int = sync

    var isMmsbEnabled: Boolean = true
    var selectedDuetPart: LyricsPart? = null

    fun saveTemporaryValues() {
        voiceVol = voiceVolTemp
        musicVol = musicVolTemp
        pitch = pitchTemp
        sync = syncTemp
        logd("RecordingOutputInfo", "pitch $pitch temp $pitchTemp, voice_volume $voiceVol" +
                " temp $voiceVolTemp, music_volume $musicVol temp $musicVolTemp, sync $sync temp $syncTemp")
    }

    enum class UploadState {
        NONE,
        UPLOADING,
        SUCCESS,
        FAILED
    }

    companion object {
        private var INSTANCE: RecordingOutputInfo? = null

        /**
         * Builds and stores a new instance on the first call or after clearInstance.
         */
        fun getInstance()= INSTANCE ?: {
            logd("RecordingOutputInfo", "Create new instance")
            INSTANCE = RecordingOutputInfo()
            INSTANCE!!
        }()

        fun clearInstance() {
            logd("RecordingOutputInfo", "RecordManager: RecordingOutputInfo clear instance")
            INSTANCE = null
        }
    }
}
