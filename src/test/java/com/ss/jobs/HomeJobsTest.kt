package com.ss.jobs

import com.ss.AppDriver
import com.ss.activities.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    private val driver = AppDriver().startServer()

    @After
    fun stop() = driver.stop()

    // J8: after log-in the home screen shows the server's recordings and songs.
    @Test
    fun homeShowsServerSections() {
        driver.launch().wait(4000).tap("loginButton")
            .type("emailOrUsername", "ada_sings").type("password", "secret123").tap("loginButton").wait(5000)
        assertEquals(MainActivity::class.java, driver.activity.javaClass)
        println("TEXTS: " + driver.texts())
        assertTrue(driver.texts().contains("Paper Lanterns"))
    }
}
