/*
 * Groups a playlist's title, privacy flag and two recording lists; only description may be null.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class PlaylistData(
    val title: String,
    val description: String?,
    val privateToggle: Boolean,
    val localRecordings: List<RecordingResponse>,
    val recordings: List<RecordingResponse>
) : Serializable
