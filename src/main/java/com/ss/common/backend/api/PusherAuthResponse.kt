/*
 * Wraps the single auth string returned when authorizing with Pusher.
 */
package com.ss.common.backend.api

data class PusherAuthResponse(val auth: String) : _BaseUnitResponse
