/*
 * Holds nullable artist counts; unlike most records here it does not implement _BaseUnitResponse.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class ArtistStatsResponse(val songs: Int?, val recordings: Int?, val favorited: Int?, val popularity: Int?) : Serializable
