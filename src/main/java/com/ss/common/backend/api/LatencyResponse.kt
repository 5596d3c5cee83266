/*
 * Immutable Serializable record of device details plus an integer buffer size and latency.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class LatencyResponse(
    val os: String,
    val version: String,
    val manufacturer: String,
    val device_id: String,
    val version_incremental: String,
    val buffer_size: Int,
    val latency: Int,
): Serializable
