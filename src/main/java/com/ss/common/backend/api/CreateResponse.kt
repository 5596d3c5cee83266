/*
 * Wraps the outcome of a create call: a success flag, a message and the created model.
 */
package com.ss.common.backend.api

data class CreateResponse(
    val success: Boolean,
    val message: String,
    val model: Any
)
