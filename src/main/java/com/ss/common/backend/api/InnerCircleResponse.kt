/*
 * Immutable data class holding one inner circle record, with its nested playlist and user; only id
 * is non-null, so readers must handle every other field being absent.
 */
package com.ss.common.backend.api

import java.io.Serializable
import java.util.Date

/**
 * Java serialization of an instance also needs the nested PlaylistResponse and UserResponse to be
 * Serializable.
 */
data class InnerCircleResponse(
    val id: Int,
    val user_id: Int?,
    val title: String?,
    val category_id: Int?,
    val playlist_id: Int?,
    val playlist: PlaylistResponse?,
    val private: Boolean?,
    val members_list_visible: Boolean?,
    val share_recordings: Boolean?,
    val updated_at: Date?,
    val created_at: Date?,
    val description: String?,
    val owner: Boolean?,
    val admin: Boolean?,
    val cover: String?,
    val members_count: Int?,
    val user: UserResponse?
): _BaseUnitResponse, Serializable
