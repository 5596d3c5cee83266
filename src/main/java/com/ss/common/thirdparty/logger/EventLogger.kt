/*
 * Entry point that records an event synchronously on the caller's thread, sharing the lock and
 * file name its action uses.
 */
package com.ss.common.thirdparty.logger

object EventLogger {

    fun log(event: String) = EventLoggerLogAction(event)()

    fun export(block: (String) -> Unit) {
    }

    internal val lock = Any()
    internal const val LOG = "users_actions.log"

    /**
     * 10 mins
     * */
    internal const val TRACKING_DURATION = 10 * 60 * 1000L
}
