/*
 * Pairs a recording with a user, a vote count and timestamps under a non-null id, all
 * serializable.
 */
package com.ss.common.backend.api

import java.io.Serializable
import java.util.Date

data class SubmissionResponse (

    val id		 : Int,
    val votes		 : Int?,
    val created_at		 : Date?,
    val updated_at		 : Date?,
    val user		 : UserResponse?,
    val recording		 : RecordingResponse?
) : _BaseUnitResponse, Serializable
