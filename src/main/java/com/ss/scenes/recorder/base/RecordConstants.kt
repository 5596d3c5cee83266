/*
 * Holds fixed recorder settings: video size and frame rate, audio format, storage and length
 * limits, timing, and pitch bounds.
 */
package com.ss.scenes.recorder.base

import com.ss.App

object RecordConstants {
    const val tag: String = "RecorderProcess"
    /**
     * This is computed once, on first access to the object, so App.context must already be set by
     * then.
     */
    val basePath: String = App.context.filesDir.absolutePath + "/SingSnap"
    const val videoWidth: Int = 640
    const val videoHeight: Int = 640
    const val frameRate: Int = 30
    const val frameChannels: Int = 2
    const val frameDepth: Int = 8
    const val audioSampleRate: Int = 44100
    const val MIN_STORAGE_SPACE_REQUIRED: Int = 52428800 // 50 MB = 50 * 1024 * 1024 bytes
    const val minLength: Int = 5 * 1000
    const val uiUpdateInterval: Long = 50 // milliSecond
    const val videoFramesQueueSize: Int = 5
    const val timeLeadInFadeDuration: Float = 100f
    const val LEAD_IN_TIME: Long = 5000 // miliSeconds
    const val PITCH_STEP: Int = 1
    const val MAX_PITCH_VALUE: Int = 6
    /**
     * 15 * 60 * 1000 = 900000; MIN_VIDEO_LENGTH of 1000 is the lower bound on the same scale.
     */
    const val MAX_VIDEO_LENGTH: Long = 15 * 60 * 1000
    const val MIN_VIDEO_LENGTH: Long = 1000
}
