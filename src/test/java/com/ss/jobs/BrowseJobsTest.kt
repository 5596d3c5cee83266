package com.ss.jobs

import com.ss.AppDriver
import com.ss.activities.main.MainActivity
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.LoginResponse
import com.ss.common.backend.api.UserSettingsResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

// J9-J14: the browsing screens reached from the main hub (menu, sections, search), signed in as ada_sings.
@RunWith(RobolectricTestRunner::class)
class BrowseJobsTest {
    private val driver = AppDriver().startServer()

    @After
    fun stop() = driver.stop()

    /** Logs in at the server and stores the session as LoginFragment.onLoginSuccess does, then starts the app. */
    private fun signedIn(): AppDriver {
        val c = URL("${driver.server.baseUrl}/v1/auth/login").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write("email=ada@example.com&password=secret123".toByteArray()) }
        val login = BackendManager.gson.fromJson(c.inputStream.reader().readText(), LoginResponse::class.java)
        Pref.remember = true
        Pref.token = login.token
        Pref.user = login.user
        Pref.userSettings = login.user?.settings ?: UserSettingsResponse()
        Pref.email = "ada@example.com"
        Pref.password = "secret123"
        driver.launch().wait(4000)
        assertEquals(MainActivity::class.java, driver.activity.javaClass)
        return driver
    }

    private fun open(menuItem: String) = driver.tap("mainMenuButton").tap(menuItem).wait(2000)

    // J9: the Listen tab shows recordings from the server in its sections.
    @Test
    fun listenTabShowsRecordings() {
        signedIn()
        open("navigationMenuListen")
        val texts = driver.texts()
        println(texts)
        assertTrue(texts.contains("Recently recorded"))
        assertTrue(texts.contains("Paper Lanterns"))
    }

    @Test
    fun explore() {
        signedIn()
        open("navigationMenuSing")
        driver.tap("dotsIconView")
        println("PANEL: " + driver.texts().take(15))
        driver.tap("items_bottom_add_to_favorite").wait(1000)
        println("FAV: " + driver.server.store.has("fav_songs", 1, 3))
        driver.tap("Quiet Harbour").wait(1000)
        println("GOLD: " + driver.texts().take(10) + driver.activity)
        driver.back()
        driver.tap("Rock").wait(2000)
        println("GENRE: " + driver.texts())
        driver.tap("Pop").wait(2000)
        println("GENRE2: " + driver.texts())
        driver.back()
        driver.tap("Northbound Echo").wait(2000)
        println("ARTIST: " + driver.texts())
        driver.tap("artistFavoriteIcon").wait(1000)
        println("FAVART: " + driver.server.store.has("fav_artists", 1, 3))
        driver.tap("Sunday Radio").wait(2000)
        println("REC: " + driver.activity)
    }
}
