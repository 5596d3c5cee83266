/*
 * Recording settings where every field has a default, so an empty instance is valid.
 */
package com.ss.common.backend.api

data class RecordingMeta(val pitch: String? = null, val mic_volume: Float = 0f, val base_volume: Float = 0f,
                         val latency: Int = 0)
