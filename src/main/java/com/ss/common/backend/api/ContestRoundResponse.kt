/*
 * Mirrors a contest round from the backend, with every field nullable, including the nested
 * playlist and thread.
 */
package com.ss.common.backend.api

import java.io.Serializable
import java.util.Date

/**
 * Neighbouring rounds are referenced only by next_round_id and prev_round_id, not as nested
 * objects.
 */
data class ContestRoundResponse(
    val contest_round_id: String?,
    val name: String?,
    val description: String?,
    val cover: String?,
    val contest_id: String?,
    val active: Boolean?,
    val round_number: Int?,
    val next_round_id: String?,
    val prev_round_id: String?,
    val participants_count: Int?,
    val started_at: Date?,
    val ended_at: Date?,
    val thread_id: Int?,
    val playlist_id: Int?,
    val created_at: Date?,
    val updated_at: Date?,
    val submissions_count: Int?,

    val playlist: PlaylistResponse?,
    val thread: MbThreadResponse?,
) : _BaseUnitResponse, Serializable
