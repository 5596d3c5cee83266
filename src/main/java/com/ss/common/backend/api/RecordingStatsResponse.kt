/*
 * Nullable recording counters, Serializable, with love and favorited reassignable after
 * construction.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class RecordingStatsResponse(val views: Int?, var love: Int?, var favorited: Int?,
                                  val reactions: Int?, val comments: Int?, val shares: Int?,
                                  val popularity: Int?, val ics: Int?) : Serializable
