/*
 * Models a reactions reply, returning its message through the shared error-message property.
 */
package com.ss.common.backend.api

data class ReactionsResponse(val success: Boolean, val message: String, val reactions: List<ReactionResponse>?)
    : IErrorResponse {

    override val errorMessage: String get() {
        return message
    }

}
