package com.ss.jobs

import com.ss.AppDriver
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.LoginResponse
import com.ss.common.backend.api.UserSettingsResponse
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PlayRecordJobsTest {
    private val driver = AppDriver().startServer()

    @After
    fun stop() = driver.stop()

    /** Signs in as LoginFragment.onLoginSuccess stores the reply of POST auth/login, then starts the app. */
    private fun signIn(login: String = "ada_sings"): AppDriver {
        val c = URL("${driver.server.baseUrl}/v1/auth/login").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write("email=$login&password=secret123".toByteArray()) }
        val r = BackendManager.gson.fromJson(c.inputStream.reader().readText(), LoginResponse::class.java)
        Pref.remember = true
        Pref.token = r.token
        Pref.user = r.user
        Pref.userSettings = r.user?.settings ?: UserSettingsResponse()
        return driver.launch().wait(5000)
    }

    @Test
    fun explore() {
        org.robolectric.Shadows.shadowOf(driver.app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_PHONE_STATE)
        signIn()
        driver.tap("Sunday Radio").wait(5000)
        println("ACT " + driver.activity.javaClass + " " + (driver.activity as com.ss.activities.base.BaseActivity).foregroundFragment() + driver.texts())
    }
}
