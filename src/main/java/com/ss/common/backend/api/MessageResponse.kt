package com.ss.common.backend.api

data class MessageResponse(val success: Boolean?,
                           val message: String?,
                           val error: String?,
                           val token: String?,
                           val user: UserResponse?) : IErrorResponse {

    /**
     * Uses error first, falls back to message, and gives "" when both are null.
     */
    override val errorMessage: String
        get() = (error?: message)?: ""

}
