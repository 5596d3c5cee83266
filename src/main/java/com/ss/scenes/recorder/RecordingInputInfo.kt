/*
 * Holds the inputs of one recording session (the song, an optional duet recording to join, and
 * mutable session files and flags) in one shared instance set by initInstance and dropped by
 * clearInstance. Derived properties choose the backend branch and id and count duet users
 * depending on whether a duet is present.
 */
package com.ss.scenes.recorder

import android.text.format.DateUtils
import com.mcxiaoke.koi.log.logd
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.SongResponse
import java.io.File

class RecordingInputInfo(val song: SongResponse,
                         val openDuet: RecordingResponse?) {
    var uuid: String? = null
    var musicFile: File? = null
    var recordFile: File? = null
    var isRecordStopped: Boolean = false
    var isPractice = false
    var isMonitoring: Boolean = false

    companion object {
        private var INSTANCE: RecordingInputInfo? = null

        /**
         * Needs initInstance first: with no instance set this throws instead of creating one,
         * while getWeakInstance returns null.
         */
        fun getInstance()= INSTANCE ?: {
            logd("RecordingInputInfo", "Create new instance")
            INSTANCE!!
        }()

        fun getWeakInstance()= INSTANCE ?: {
            logd("RecordingInputInfo", "Create new instance")
            INSTANCE
        }()

        fun initInstance(info: RecordingInputInfo) {
            INSTANCE = info
        }

        fun clearInstance() {
            INSTANCE = null
        }

        operator fun invoke() = getInstance()
    }

    val branch get()= if (isDuet) "recordings" else "songs"

    /**
     * openDuet!! holds here because isDuet has already confirmed it is not null.
     */
    val branchId get()= if (isDuet) openDuet!!.id else song.id

    val isDuet: Boolean
        get() {
        return openDuet != null
    }

    /**
     * Users already in the joined duet, e.g. 1 for a single singer; 0 with no duet or a null user
     * list.
     */
    val duetVideoPosition
    get(): Int {
        return openDuet?.let {
            val users = openDuet.users
            users?.size ?: 0
        } ?: 0
    }

    val isFirstUserRecording: Boolean
        get() {
            return openDuet == null
        }

    /**
     * Five seconds, i.e. 5000 milliseconds.
     */
    val leadInTime get()= 5 * DateUtils.SECOND_IN_MILLIS
}
