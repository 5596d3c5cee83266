/*
 * Delivers the list of received notification actions to a listening fragment.
 */
package com.ss.scenes.base

import com.ss.common.utils.NotificationAction

interface NotificationsListenerFragment {
    fun onNotificationReceived(notificationActions: List<NotificationAction>)
}
