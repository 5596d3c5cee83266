// Stand-in of the Pusher service behind the app's realtime channel (common/thirdparty/pusher/Pusher.kt): a
// websocket server on 127.0.0.1 (the websocket server class of the Pusher client's own websocket package)
// speaking the plainest working form of the Pusher protocol: the connection established with a socket id,
// ping/pong, subscribe to a public channel, subscribe to a private channel when its auth is the signature
// that POST broadcasting/auth (Routes.kt) issued for this socket, and events sent to a channel's subscribers.
// StubServer starts it on its own port + 1, where the app looks for it (ss.api.url); Store sends each
// notification it creates as a "message" event on the member's channel private-user.<id>.
package stubserver

import com.google.gson.JsonParser
import com.pusher.java_websocket.WebSocket
import com.pusher.java_websocket.handshake.ClientHandshake
import com.pusher.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class PusherServer(port: Int) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
    private val socketIds = ConcurrentHashMap<WebSocket, String>()
    private val channels = ConcurrentHashMap<WebSocket, MutableSet<String>>()
    private val nextId = AtomicInteger(1000)

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val id = "${nextId.incrementAndGet()}.${(100000..999999).random()}"
        socketIds[conn] = id
        channels[conn] = ConcurrentHashMap.newKeySet()
        send(conn, "pusher:connection_established", null, j("socket_id" to id, "activity_timeout" to 120).toString())
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        socketIds.remove(conn); channels.remove(conn)
    }

    override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()

    override fun onMessage(conn: WebSocket, message: String) {
        val m = JsonParser.parseString(message).asJsonObject
        val data = m.el("data")?.let { if (it.isJsonObject) it.asJsonObject else JsonParser.parseString(it.asString).asJsonObject } ?: J()
        val channel = data.str("channel") ?: ""
        when (m.str("event")) {
            "pusher:ping" -> send(conn, "pusher:pong", null, "{}")
            "pusher:subscribe" ->
                if (channel.startsWith("private-") && data.str("auth") != auth(socketIds[conn]!!, channel))
                    send(conn, "pusher:error", null, j("code" to 4009, "message" to "Invalid signature for $channel.").toString())
                else {
                    channels[conn]?.add(channel)
                    send(conn, "pusher_internal:subscription_succeeded", channel, "{}")
                }
            "pusher:unsubscribe" -> channels[conn]?.remove(channel)
        }
    }

    /** Sends [event] with [data] (a JSON string) to every connection subscribed to [channel]. */
    fun publish(channel: String, event: String, data: String) =
        channels.filterValues { channel in it }.keys.forEach { send(it, event, channel, data) }

    private fun send(conn: WebSocket, event: String, channel: String?, data: String) =
        conn.send(j("event" to event, "data" to data).also { o -> channel?.let { o["channel"] = it } }.toString())

    companion object {
        /** The auth that POST broadcasting/auth answers: key ":" hex HMAC-SHA256(secret, "socket_id:channel"). */
        fun auth(socketId: String, channel: String): String {
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("stand-in-secret".toByteArray(), "HmacSHA256")) }
            return "stand-in:" + mac.doFinal("$socketId:$channel".toByteArray()).joinToString("") { "%02x".format(it) }
        }
    }
}
