/*
 * Pairs a required token with a nullable user; it is not Serializable.
 */
package com.ss.common.backend.api

data class LoginResponse(val token: String, val user: UserResponse?)
