/*
 * Carries a user's nullable activity counters and sums some of them into combined totals.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class UserStatsResponse(
    val recordings: Int?,
    val fans: Int?,
    val open_duets: Int?, // duets
    val follow: Int?,
    val badges: Int?,
    val comments: Int?,
    val shares: Int?,
    val popularity: Int?,
    val playlists: Int?,
    val favorites: Int?, // number favorites
    val plays: Int?,
    val contests: Int?, // contests count
    val contests_created: Int?,
    val jams: Int?,
    val love: Int?,
    val featured_on: Int?,
    val snap_received: Int?,
    val private_recordings: Int?,
) : Serializable {
    /**
     * Missing parts count as zero, so open_duets 3 with null jams gives 3.
     */
    val duetsAndJams: Int
        get() = (open_duets ?: 0) + (jams ?: 0)
    /**
     * Adds private recordings to public recordings, reading each null as zero.
     */
    val totalRecordings: Int
        get() = (recordings ?: 0) + (private_recordings ?: 0)
}
