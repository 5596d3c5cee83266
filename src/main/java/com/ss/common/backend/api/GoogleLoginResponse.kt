/*
 * Holds a token reply where token_type and id_token are required and the other fields may be
 * missing.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class GoogleLoginResponse(
        val access_token: String?,
        val expires_in: Long?,
        val refresh_token: String?,
        val scope: String?,
        val token_type: String,
        val id_token: String) : Serializable
