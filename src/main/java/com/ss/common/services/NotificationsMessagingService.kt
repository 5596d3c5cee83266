/*
 * Receives push messages through the Pusher FCM service, logs them, shows a system notification
 * when one is present, and then tells the app.
 */
package com.ss.common.services

import com.google.firebase.messaging.RemoteMessage
import com.mcxiaoke.koi.log.logd
import com.pusher.pushnotifications.fcm.MessagingService
import com.ss.common.Pref
import com.ss.common.utils.NotificationsUtils

class NotificationsMessagingService : MessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        logd("PushNotifications", "PusherMessagingService " +
                "remoteMessage.data ${remoteMessage.data} " +
                "sound ${remoteMessage.notification?.sound} " +
                "title ${remoteMessage.notification?.title} " +
                "body ${remoteMessage.notification?.body} ")

        if (remoteMessage.notification != null) {
            NotificationsUtils.showNotification(this, remoteMessage)
        }
        // The ?. call skips this when Pref.user is null, and data-only messages still set the
        // flag.
        Pref.user?.has_unread_messages = true
        NotificationsUtils.tryToNotifyApp(remoteMessage)
    }
}
