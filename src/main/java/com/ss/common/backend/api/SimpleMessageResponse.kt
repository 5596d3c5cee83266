/*
 * Wraps a simple reply so it can act as an error response.
 */
package com.ss.common.backend.api

data class SimpleMessageResponse constructor(
    val success: Boolean?,
    val message: String?,
    val reason: String?,
    val error: String?,
) : IErrorResponse {

    override val errorMessage: String get() {
        // error wins over message, and if both are null the result is an empty string.
        return error ?: message ?: ""
    }
}
