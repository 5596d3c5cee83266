/*
 * Serializable lyrics record where every field except the integer id may be null.
 */
package com.ss.common.backend.api

import java.io.Serializable
import java.util.Date

/**
 * Lyrics entries are untyped Any values, each possibly null.
 */
data class LyricsResponse(
    val id: Int,
    val song_id: Int?,
    val submitted_by: Int?,
    val valid: Boolean?,
    val created_at: Date?,
    val updated_at: Date?,
    val song_url: String?,
    val song_legacy_id: Int?,
    val song: SongResponse?,
    val lyrics: List<Any?>?): Serializable
