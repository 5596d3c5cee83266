/*
 * Holds a comment with its owner and recording; every field may be null.
 */
package com.ss.common.backend.api

import java.util.Date

data class CommentResponse(val id : String?, val owner_id : Int?, val reported : Int?, val created_at : Date?, val updated_at : Date?, val body : String?, val owner : UserResponse?, val recording : RecordingResponse?) : _BaseUnitResponse
