package com.ss.scenes.recorder.base

import java.io.Serializable

/**
 * Bundles encoder tune, CRF, preset and sync offset; all fields have defaults, so
 * RecorderPreferences() yields the standard set.
 */
data class RecorderPreferences(
    val videoRecorderTune: VideoRecorderTune = VideoRecorderTune.FILM,
    val videoRecorderCrf: VideoRecorderCRF = VideoRecorderCRF.CRF_29,
    val videoRecorderPreset: VideoRecorderPreset = VideoRecorderPreset.SUPER_FAST,
    val syncPreset: RecorderSyncPreset = RecorderSyncPreset.PLUS_ONE,
) : Serializable
