/*
 * Immutable invite record linking an inviter and an invited user id to an item, optionally
 * embedding the users and an InnerCircleResponse.
 */
package com.ss.common.backend.api

import java.io.Serializable
import java.util.Date

/**
 * Only the ids and item_type are required; acceptance data may be null.
 */
data class InviteResponse(
    val id: String,
    val inviter_id: Int,
    val invited_id: Int,
    val item_type: String,
    val item_id: Int,
    val message: String?,
    val accepted: Boolean?,
    val accepted_at: Date?,
    val created_at: Date?,
    val updated_at: Date?,
    val inviter: UserResponse?,
    val invited: UserResponse?,
    val item: InnerCircleResponse?
): _BaseUnitResponse, Serializable
