package com.ss.jobs

import com.ss.AppDriver
import com.ss.activities.main.MainActivity
import com.ss.common.Pref
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommunityJobsTest {
    private val driver = AppDriver().startServer()

    @After
    fun stop() = driver.stop()

    /** A session stored as log-in stores it (remember + token); the launcher refreshes the user and opens MainActivity. */
    private fun signedIn(login: String): AppDriver {
        val store = driver.server.store
        Pref.remember = true
        Pref.token = synchronized(store) { store.login(store.byLogin(login)!!) }
        driver.launch().wait(4000)
        assertEquals(MainActivity::class.java, driver.activity.javaClass)
        return driver
    }

    private fun menu(row: String): AppDriver {
        (driver.activity as MainActivity).openNavigationMenu()
        return driver.wait(300).tap(row).wait(2000)
    }

    // J30
    @Test
    fun contestsExplore() {
        signedIn("cleo_notes")
        menu("navigationMenuContests")
        driver.tap("dialog_base_ok_button")
        println("TEXTS1 " + driver.texts())
        driver.tap("Rock night").wait(2000)
        println("TEXTS2 " + driver.texts())
        driver.tap("contestDetailsActionButton").wait(2000)
        println("TEXTS3 " + driver.texts())
        driver.tap("Paper Lanterns").tap("contestBottomPickerSubmit").wait(2000)
        println("TEXTS4 " + driver.texts())
        println("INV " + driver.server.store.all("invites"))
    }

    @Test
    fun contestSubmitExplore() {
        signedIn("ben_harmony")
        menu("navigationMenuContests")
        driver.tap("dialog_base_ok_button")
        driver.tap("Summer voices").wait(2000)
        println("TEXTS2 " + driver.texts())
        driver.tap("contestDetailsActionButton").wait(2000)
        println("TEXTS3 " + driver.texts())
        driver.tap("Morning session").tap("contestBottomPickerSubmit").wait(2000)
        println("TEXTS4 " + driver.texts())
        println("SUB " + driver.server.store.all("submissions"))
    }

    // J32
    @Test
    fun circlesExplore() {
        signedIn("ben_harmony")
        menu("navigationMenuInnerCircles")
        println("TEXTS1 " + driver.texts())
    }
}
