/*
 * Holds a notification's numeric id, title, body text and action type.
 */
package com.ss.common.utils

data class TestNotificationData(val id: Int, val title: String, val content: String, val type: NotificationActionType)
