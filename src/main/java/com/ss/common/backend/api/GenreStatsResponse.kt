/*
 * Holds nullable genre totals, with popularity kept as a string.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class GenreStatsResponse(
		val songs: Int?,
		val recordings: Int?,
		val popularity: String?) : _BaseUnitResponse, Serializable
