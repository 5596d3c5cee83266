/*
 * Carries one contest participant from the API; its activity, exit round and user may each be
 * null.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class ContestParticipantResponse(
    val id: Int,
    val active: Boolean?,
    val exited_round: String?,
    val user: UserResponse?
) : _BaseUnitResponse, Serializable
