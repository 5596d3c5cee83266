/*
 * Serializable candidacy linking an inviter to a recording; all fields are nullable.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class ContestCandidacyResponse(val id : String?, val inviter : UserResponse?, val recording : RecordingResponse?) : _BaseUnitResponse, Serializable
