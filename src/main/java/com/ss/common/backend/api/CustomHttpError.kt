/*
 * Carries an HTTP failure as a Throwable with its status code, optional ErrorReason and raw body.
 */
package com.ss.common.backend.api

class CustomHttpError(
    message: String?,
    val code: Int,
    val reason: ErrorReason?,
    val body: Any?
) : Throwable(message)
