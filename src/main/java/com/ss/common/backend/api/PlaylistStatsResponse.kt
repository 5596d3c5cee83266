/*
 * Holds a playlist's recording and view counts; only views is mutable.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class PlaylistStatsResponse(
		val recordings: Int?,
		var views: Int?
) : Serializable
