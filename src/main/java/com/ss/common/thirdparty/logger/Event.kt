/*
 * Record of one logged event: its text and epoch-millisecond time.
 */
package com.ss.common.thirdparty.logger

data class Event(val timestamp: Long, val log: String)
