/*
 * Carries a contest's engagement counters, each nullable so a missing count differs from zero.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class ContestStatsResponse(
    val views: Int?,
    val love: Int?,
    val participants: Int?,
    val favorited: Int?,
    val shares: Int?,
    val popularity: Int?
) : Serializable
