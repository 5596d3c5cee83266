/*
 * Holds one notification action: its kind and an optional target id.
 */
package com.ss.common.utils

import java.io.Serializable

data class NotificationAction(
    val type: NotificationActionType,
    val id: String? = null
) : Serializable
