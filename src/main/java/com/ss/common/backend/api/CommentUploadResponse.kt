/*
 * Upload result with a success flag, message and optional comment model.
 */
package com.ss.common.backend.api

data class CommentUploadResponse(val success : Boolean,
                                 val message : String,
                                 val model: CommentResponse?) : IErrorResponse {

    /**
     * Returns message even when success is true.
     */
    override val errorMessage: String get() = message

}
