/*
 * Response with a success flag and a token string, both non-null.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class ProcessorTokenResponse(
		val success: Boolean,
		val token: String
) : _BaseUnitResponse, Serializable
