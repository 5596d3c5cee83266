/*
 * Describes one notification: type and message are required, while icon and the string-to-string
 * payload map are optional.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class NotificationData(val type: String,
                            val message: String,
                            val icon: String?,
                            val payload: Map<String, String>?): Serializable
