/*
 * Pairs a non-null name and token in a serializable _BaseUnitResponse.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class SocialResponse(
    val name: String,
    val token: String
) : _BaseUnitResponse, Serializable
