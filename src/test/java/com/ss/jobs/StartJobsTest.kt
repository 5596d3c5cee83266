package com.ss.jobs

import com.ss.AppDriver
import com.ss.activities.AuthActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// J1: the launcher checks the app version with the server, then routes by the stored session.
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    private val driver = AppDriver().startServer()

    @After
    fun stop() = driver.stop()

    @Test
    fun launcherReachesSignInWhenNoUserIsStored() {
        driver.launch().wait(4000)
        assertEquals(AuthActivity::class.java, driver.activity.javaClass)
        assertTrue(driver.texts().contains("Sign up"))
    }
}
