/*
 * A reaction with id, name and code; count is its only mutable field.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class ReactionResponse(
		val id: Int,
		val name: String?,
		val code: String?,
		var count: Int?
) : _BaseUnitResponse, Serializable
