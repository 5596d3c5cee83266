/*
 * Robolectric tests that start a stub server for each test, sign in through the login screen, and
 * check the texts shown on the main screen against the server's data. The driver is stopped after
 * every test.
 */
package com.ss.jobs

import com.ss.AppDriver
import com.ss.activities.main.MainActivity
import com.ss.common.Pref
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    /**
     * JUnit 4 builds a new instance for each test method, so every test gets its own driver and
     * its own freshly started server.
     */
    private val driver = AppDriver().startServer()

    @After
    fun stop() = driver.stop()

    /**
     * The waits give the launch and the sign-in round trip time to settle. Tests that change
     * server data must do so before calling this, because Home reads the data while it loads after
     * log-in.
     */
    private fun logIn() = driver.launch().wait(4000).tap("Log in")
        .type("emailOrUsername", "ada_sings").type("password", "secret123").tap("loginButton").wait(5000)

    // After log-in Home shows the server's recordings, songs and announcements, and keeps the device's default latency.
    @Test
    fun homeShowsServerSections() {
        logIn()
        assertEquals(MainActivity::class.java, driver.activity.javaClass)
        val texts = driver.texts()
        assertTrue(texts.containsAll(listOf("What's happening", "Recently recorded", "New releases", "Featured recordings", "Announcements")))
        assertTrue(texts.containsAll(listOf("Copper Morning", "ben_harmony", "Quiet Harbour", "Copper Sky", "Contest season is open")))
        assertEquals(120, Pref.recordSyncDefault)
    }

    // With nothing recorded on the server the "What's happening" strip stays hidden; songs still show.
    @Test
    fun happeningStripHiddenWhileEmpty() {
        // The recordings table is emptied before log-in, so Home's first load already sees no
        // recordings.
        driver.server.store.tab("recordings").clear()
        logIn()
        val texts = driver.texts()
        assertFalse(texts.contains("What's happening"))
        // This author name only appears through a recording row, so its absence shows that the
        // rows are gone too, not just the heading.
        assertFalse(texts.contains("ben_harmony"))
        assertTrue(texts.containsAll(listOf("New releases", "Quiet Harbour")))
    }
}
