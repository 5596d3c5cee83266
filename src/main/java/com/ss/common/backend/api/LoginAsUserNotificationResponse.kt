package com.ss.common.backend.api

/**
 * Push payload that signs the app in as another user; token is null when the payload is not of
 * this kind.
 */
data class LoginAsUserNotificationResponse(
    val token: String?
)
