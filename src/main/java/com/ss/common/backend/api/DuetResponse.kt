/*
 * Holds one duet record read from JSON, where Gson's SerializedName maps the snake_case keys to
 * properties; only id is required and every other field may be null.
 */
package com.ss.common.backend.api

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

data class DuetResponse(
		val id: Int,
		@SerializedName("user_id") val userId: Int?,
		val voice: String?,
		@SerializedName("recording_id") val recordingId: Int?,
		@SerializedName("song_id") val songId: Int?,
		val open: Boolean?,
		val jam: Boolean?,
		@SerializedName("created_at") val createdAt: Date?,
		@SerializedName("updated_at") val updatedAt: Date?,
		val recording: RecordingResponse?) : _BaseUnitResponse, Serializable
