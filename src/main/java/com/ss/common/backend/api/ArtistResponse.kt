/*
 * Holds one artist record with its nested stats.
 */
package com.ss.common.backend.api

import java.io.Serializable
import java.util.Date

/**
 * Only favorited is var, so it can change after creation.
 */
data class ArtistResponse (val id: Int, val name: String?, val photo: String?, val bio: String?, val stats: ArtistStatsResponse?, var favorited: Boolean?, val created_at: Date?) : _BaseUnitResponse, Serializable
