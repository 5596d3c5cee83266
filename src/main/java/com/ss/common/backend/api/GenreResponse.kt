/*
 * Holds one genre record with counts, timestamps and nested stats; the properties keep the
 * snake_case key names.
 */
package com.ss.common.backend.api

import java.io.Serializable
import java.util.Date

data class GenreResponse(
		val id: Int,
		val name: String?,
		val photo: String?,
		val recordings_count: Int?,
		val songs_count: Int?,
		val created_at: Date?,
		val updated_at: Date?,
		val stats: GenreStatsResponse?) : _BaseUnitResponse, Serializable
