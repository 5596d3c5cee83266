/*
 * Upload reply whose message doubles as the error message and whose model may be null.
 */
package com.ss.common.backend.api

data class RecordingUploadResponse(val success: Boolean?, val message: String, val model: RecordingResponse?) :
        IErrorResponse {

    override val errorMessage: String get() {
        return message
    }

}
