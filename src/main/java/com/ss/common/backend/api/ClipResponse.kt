/*
 * Immutable holder for a labeled clip spanning startTime to endTime.
 */
package com.ss.common.backend.api

import java.util.Date

data class ClipResponse(val id : String, val labelText : String, val startTime : Int, val endTime : Int, val created_at : Date?, val updated_at : Date?)
