/*
 * Keeps one realtime Pusher client for the app. connect() builds it once, with the cluster, a
 * backend authorizer for private channels and an optional host override, then subscribes it to a
 * global channel and a per-user private channel and opens the socket. disconnect() closes the
 * socket and clears the init flag, so the next connect() builds a new client and subscribes again,
 * while reconnect() just reopens the current client. Events from both channels go through
 * channelListener to eventListener, and connection changes and errors are only logged.
 */
package com.ss.common.thirdparty.pusher

import com.google.gson.GsonBuilder
import com.pusher.client.Authorizer
import com.pusher.client.PusherOptions
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange
import com.ss.common.Constants
import com.ss.common.Credentials
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.NotificationResponse
import com.ss.common.extensions.log
import java.net.URI

object Pusher {

    private var pusher: com.pusher.client.Pusher? = null
    /**
     * Set to true even when building the client failed, so a failed init is not retried until
     * disconnect() resets it.
     */
    private var wasInitDone = false

    fun connect() {
        log("pusher: connect-req")
        if (!wasInitDone) {
            log("pusher: init")
            // Only IllegalStateException is caught here, so a null Pref.user throws out of
            // connect() and leaves wasInitDone false.
            try {
                val options: PusherOptions = PusherOptions()
                        .setCluster(Credentials.pusherCluster)
                        .setAuthorizer(Authorizer { channelName, socketId ->
                            BackendManager.pusherAuth(socketId, channelName)
                        })
                // -Dss.api.url=http://127.0.0.1:PORT/ sends the channel to the stand-in server's realtime
                // part on PORT + 1, without TLS.
                System.getProperty("ss.api.url")?.let { URI(it) }?.let { options.setHost(it.host).setWsPort(it.port + 1).setEncrypted(false) }
                pusher = com.pusher.client.Pusher(Credentials.pusherKey, options)

                // Connect to channel for global updates
                pusher?.subscribe(Constants.CHANNEL_SINGSNAP, channelListener, Constants.EVENT)

                // Connect to channel for private notifications
                pusher?.subscribePrivate(Constants.CHANNEL_USER_PREFIX + Pref.user!!.id, channelListener, Constants.EVENT)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                // With the client dropped, later connect() and reconnect() calls do nothing
                // through the safe calls.
                pusher = null
            }
            wasInitDone = true
        }
        // Runs on every connect(), not just the first, and ConnectionState.ALL sends every state
        // change to connectionListener.
        pusher?.connect(connectionListener, ConnectionState.ALL)
    }

    fun disconnect() {
        log("pusher: disconnect")
        pusher?.disconnect()
        // The old client reference is kept, so reconnect() after this reopens it, while connect()
        // replaces it.
        wasInitDone = false
    }

    fun reconnect() {
        log("pusher: reconnect-req")
        pusher?.connect(connectionListener, ConnectionState.ALL)
    }

    private val connectionListener = object : ConnectionEventListener {
        override fun onConnectionStateChange(change: ConnectionStateChange) {
            log("State changed to ${change.currentState} from ${change.previousState}")
        }

        override fun onError(message: String?, code: String?, e: Exception?) {
            println("There was a problem connecting! " +
                    "(message: $message, code: $code)")
        }
    }

    private val channelListener = object : PrivateChannelEventListener {
        override fun onEvent(channelName: String?, event: String?, data: String?) {
            // eventListener is declared below, but it is only read when an event arrives, and the
            // object is fully initialized by then.
            eventListener.invoke(channelName, event, data)
        }

        override fun onAuthenticationFailure(message: String?, e: Exception?) {
            log("pusher: authentication failed. message: $message")
        }

        override fun onSubscriptionSucceeded(channelName: String?) {
            log("pusher: $channelName subscription success")
        }
    }

    /**
     * Logs every incoming event and parses "message" events as notifications;
     * any other event is rejected.
     */
    private val eventListener: (String?, String?, String?) -> Unit = { channelName, event, data ->
        log("pusher: channel-$channelName, event-$event, data-$data")
        when (event) {
            "message" -> {
                // Date fields in the payload are parsed with Constants.DATE_TIME_FORMAT.
                val response = GsonBuilder()
                        .setDateFormat(Constants.DATE_TIME_FORMAT)
                        .create().fromJson(data, NotificationResponse::class.java)
            }

            else -> {
                throw IllegalArgumentException("Invalid event: $event.")
            }
        }
    }
}
