/*
 * Lists the known error reasons, each with its slug and a numeric status code.
 */
package com.ss.common.backend.api

enum class ErrorReason(val slug: String, val code: Int) {
    FreeLimitReached("FREE_LIMIT_REACHED", 412),
    Blocked("BLOCKED", 403),
    Unathenticated("UNAUTHENTICATED", 401),
    Unathorised("UNAUTHORIZED", 403),
    NoServer("NO_SERVER", 502),
    InvalidCredentials("invalid_credentials", 403);

    companion object {
        /**
         * Matches the slug exactly and case-sensitively, so null or an unknown slug returns null;
         * Blocked and Unathorised both use code 403.
         */
        fun parse(reason: String?): ErrorReason? {
            return values().find { it.slug == reason }
        }
    }
}
