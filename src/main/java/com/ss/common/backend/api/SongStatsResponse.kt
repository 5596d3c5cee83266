/*
 * Holds per-song counts for recordings, favorites and popularity, and each count may be null.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class SongStatsResponse (
		val recordings : Int?,
		val favorited  : Int?,
		val popularity : Int?
) : Serializable
