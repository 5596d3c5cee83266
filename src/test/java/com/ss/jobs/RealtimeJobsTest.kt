package com.ss.jobs

import com.ss.AppDriver
import com.ss.common.thirdparty.pusher.Pusher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class RealtimeJobsTest {
    private val driver = AppDriver().startServer()
    private val store get() = driver.server.store

    @After
    fun stop() {
        Pusher.disconnect()
        driver.stop()
    }

    /** The app's log line that contains [part], waiting for it up to 10 s (the channel runs on its own threads). */
    private fun logged(part: String): String? {
        repeat(100) {
            ShadowLog.getLogs().map { it.msg }.firstOrNull { it.contains(part) }?.let { return it }
            driver.wait(100)
        }
        return null
    }

    // The realtime channel: sign-in starts it; another member's love for her recording reaches her private channel as a notification.
    @Test
    fun anotherMembersActionReachesThePrivateChannel() {
        val failures = Collections.synchronizedList(ArrayList<Throwable>())
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> failures += e }
        try {
            Pusher.disconnect() // a client left by an earlier test of this JVM
            driver.signIn("ada_sings")
            assertNotNull(logged("State changed to CONNECTED"))
            assertNotNull(logged("pusher: public-updates subscription success"))
            assertNotNull(logged("pusher: private-user.1 subscription success"))
            val cleo = synchronized(store) { store.login(store.byLogin("cleo_notes")!!) }
            val c = URL("${driver.server.baseUrl}/v1/recordings/1/love").openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.setRequestProperty("Authorization", "Bearer $cleo")
            assertEquals(200, c.responseCode)
            val line = logged("pusher: channel-private-user.1, event-message, data-")
            assertTrue(line, line!!.contains("cleo_notes loves your recording."))
            driver.wait(500)
            assertEquals(emptyList<Throwable>(), failures)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
