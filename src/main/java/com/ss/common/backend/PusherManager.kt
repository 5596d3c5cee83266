/*
 * Connects the app to Pusher push notifications. initPusher starts the client with the app context
 * and the instance ID, then subscribes to one fixed channel. subscribeOn attaches a listener that
 * logs each message's data while the given activity is in the foreground.
 */
package com.ss.common.backend

import android.app.Activity
import com.google.firebase.messaging.RemoteMessage
import com.mcxiaoke.koi.log.logd
import com.pawegio.kandroid.runOnUiThread
import com.pusher.pushnotifications.PushNotificationReceivedListener
import com.pusher.pushnotifications.PushNotifications
import com.ss.App

object PusherManager {
    const val TEST_CHANNEL = "hello"
    const val INSTANCE_ID = "YOUR_PUSHER_INSTANCE_ID"

    fun initPusher() {
        PushNotifications.start(App.context, INSTANCE_ID)
        PushNotifications.subscribe(TEST_CHANNEL)
    }

    fun subscribeOn(activity: Activity) {
        // The listener only applies while this activity is visible, so each activity that wants
        // in-app messages must register it. Only the message's data map is logged.
        PushNotifications.setOnMessageReceivedListenerForVisibleActivity(activity,
                object : PushNotificationReceivedListener {
                    override fun onMessageReceived(remoteMessage: RemoteMessage) {
                        runOnUiThread{
                        }
                        logd("PushNotifications", "ForVisibleActivity remoteMessage " + remoteMessage.data.toString())
                    }
                })
    }

}
