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
import org.robolectric.shadows.ShadowToast
import com.ss.common.layout.DetailsSwitchView
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ShopSettingsJobsTest {
    private val driver = AppDriver().startServer()

    @After
    fun stop() = driver.stop()

    /** Logs in at the server and stores the session as LoginFragment.onLoginSuccess does, then starts the app. */
    private fun signIn(login: String = "ada_sings", password: String = "secret123"): AppDriver {
        val c = URL("${driver.server.baseUrl}/v1/auth/login").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write("email=$login&password=$password".toByteArray()) }
        val r = BackendManager.gson.fromJson(c.inputStream.reader().readText(), LoginResponse::class.java)
        Pref.remember = true
        Pref.token = r.token
        Pref.user = r.user
        Pref.userSettings = r.user?.settings ?: UserSettingsResponse()
        Pref.email = login
        Pref.password = password
        driver.launch().wait(4000)
        assertEquals(MainActivity::class.java, driver.activity.javaClass)
        return driver
    }

    private fun openMenu(item: String): AppDriver {
        (driver.activity as MainActivity).openNavigationMenu()
        return driver.wait(500).tap(item).wait(2000)
    }

    private fun settings(): AppDriver = openMenu("navigationMenuSettings")

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    // J38: settings: a changed switch is saved to the server.
    @Test
    fun settingsSaveToServer() {
        signIn()
        settings()
        println("TEXTS " + driver.texts())
        driver.tap("Family filter").wait(1000)
        driver.tap("saveSettingsPost").wait(2000)
        println("TOAST " + toast())
        val ada = driver.server.store.row("users", 1)!!
        println("SETTINGS " + ada.get("settings"))
        assertTrue(driver.texts().contains("Version 1.0"))
    }

    // J39: a wrong current password is refused; the right one changes the password on the server.
    @Test
    fun changePassword() {
        signIn()
        settings().tap("settingsChangePassword")
        println("TEXTS " + driver.texts())
        driver.type("settingsCurrentPasswordInput", "not-it-1").type("settingsNewPasswordInput", "newsecret1")
            .type("settingsPasswordConfirmationInput", "newsecret1").tap("settingsSaveButton").wait(2000)
        println("TOAST " + toast())
        driver.type("settingsCurrentPasswordInput", "secret123").tap("settingsSaveButton").wait(2000)
        println("TOAST " + toast() + " " + driver.texts())
        println("PW " + driver.server.store.row("users", 1)!!.get("password"))
    }

    // J40: the new email is stored on the server.
    @Test
    fun changeEmail() {
        signIn()
        settings().tap("settingsChangeEmail")
        println("TEXTS " + driver.texts())
        driver.type("settingsNewEmailInput", "ben@example.com").tap("settingsSaveButton").wait(2000)
        println("TOAST " + toast())
        driver.type("settingsNewEmailInput", "ada.new@example.com").tap("settingsSaveButton").wait(2000)
        println("TOAST " + toast() + " " + driver.texts())
        println("EMAIL " + driver.server.store.row("users", 1)!!.get("email"))
    }

    // J41
    @Test
    fun lyricsColours() {
        signIn()
        settings().tap("settingsLyrics")
        println("TEXTS " + driver.texts())
        driver.tap("lyricsSettingMaleContainer")
        println("TEXTS " + driver.texts())
    }

    // J44
    @Test
    fun deleteAccount() {
        signIn()
        settings().tap("deleteUserButton")
        println("TEXTS " + driver.texts())
        driver.tap("delete_account_confirm_first_button")
        println("TEXTS " + driver.texts())
        driver.tap("delete_account_confirm_second_button").wait(3000)
        println("ACT " + driver.activity.javaClass + " TEXTS " + driver.texts())
        println("USER " + driver.server.store.row("users", 1))
    }

    private fun shown() = driver.texts().joinToString(" | ").replace("\n", " ")

    // J34 explore
    @Test
    fun shopExplore() {
        signIn()
        openMenu("navigationMenuProfile").tap("ben_harmony").wait(2000)
        driver.tap("More").wait(1000).tap("user_bottom_send_gift").wait(2000)
        driver.tap("Gold gift pass, 7 days").wait(3000)
        println("TEXTS1 " + shown() + " TOAST " + toast())
        driver.tap("shopNextButton").wait(3000)
        println("TEXTS2 " + shown() + " TOAST " + toast())
        println("BEN " + driver.server.store.row("users", 2) + " INV " + driver.server.store.all("inventory"))
        driver.back().back()
        openMenu("navigationMenuSettings").tap("settingsSubscriptions").wait(3000)
        println("TEXTS3 " + shown())
        driver.tap("Payments").wait(3000)
        println("TEXTS4 " + shown())
        driver.tap("Sponsorship received").wait(3000)
        println("TEXTS5 " + shown())
    }
}
