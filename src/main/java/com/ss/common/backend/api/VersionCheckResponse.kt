/*
 * Carries the nullable success flag returned by a version check.
 */
package com.ss.common.backend.api

data class VersionCheckResponse(
    val success: Boolean?,
)
