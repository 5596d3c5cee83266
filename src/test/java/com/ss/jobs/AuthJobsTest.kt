package com.ss.jobs

import android.widget.EditText
import com.ss.AppDriver
import com.ss.R
import com.ss.activities.AuthActivity
import com.ss.activities.main.MainActivity
import com.ss.common.Pref
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubserver.id
import stubserver.int
import stubserver.set
import stubserver.str

@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {
    private val driver = AppDriver().startServer()
    private val store get() = driver.server.store

    @After
    fun stop() = driver.stop()

    private fun start() = driver.launch().wait(4000)

    private fun logIn(user: String, password: String) =
        driver.tap("Log in").type("emailOrUsername", user).type("password", password).tap("loginButton").wait(3000)

    private fun fillSignup(username: String, email: String, birthYear: String) {
        driver.tap("Sign up").type("signupFirstName", "Dana").type("signupLastName", "Reyes")
            .type("signupUsername", username).type("signupEmail", email).type("signupPassword", "secret123")
            .tap("signupBirthday").tap("year").type("year", birthYear).tap("OK")
    }

    // The preview pages, and its two ways on: log in and sign up.
    @Test
    fun previewLeadsToLogInAndSignUp() {
        start()
        assertTrue(driver.texts().containsAll(listOf("Sing Your Heart Out!", "Join The Best Community In The World!")))
        driver.tap("Log in")
        assertNotNull(driver.find("emailOrUsername"))
        driver.back()
        assertTrue(driver.texts().contains("Sing Your Heart Out!"))
        driver.tap("Sign up")
        assertNotNull(driver.find("signupUsername"))
    }

    // Log in with a username and password reaches Home and keeps the session.
    @Test
    fun logInReachesHome() {
        start()
        logIn("ada_sings", "secret123")
        assertEquals(MainActivity::class.java, driver.activity.javaClass)
        assertEquals("ada_sings", Pref.user?.screen_name)
        assertEquals(store.tokens[Pref.token], Pref.user?.id)
        assertTrue(driver.texts().contains("Recently recorded"))
    }

    // An empty field is refused on the spot, a wrong password is told, a password typed with a trailing space still logs in.
    @Test
    fun logInRules() {
        start()
        logIn("ada_sings", "")
        assertEquals("This field is required", (driver.find("password") as EditText).error?.toString())
        driver.type("password", "wrong-one").tap("loginButton").wait(2000)
        assertEquals("These credentials do not match our records.", ShadowToast.getTextOfLatestToast())
        assertEquals(AuthActivity::class.java, driver.activity.javaClass)
        driver.type("emailOrUsername", "ada@example.com").type("password", "secret123 ").tap("loginButton").wait(3000)
        assertEquals(MainActivity::class.java, driver.activity.javaClass)
    }

    // Sign up with email makes the account on the server, then the welcome screen leads to Home.
    @Test
    fun signUpMakesAccount() {
        start()
        fillSignup("dana_reyes", "dana@example.com", "1990")
        driver.tap("signupButton").wait(3000)
        val user = store.byLogin("dana_reyes")!!
        assertEquals("dana@example.com", user.str("email"))
        assertTrue(user.str("dob")!!.startsWith("1990"))
        driver.tap("successButton").wait(3000)
        assertEquals(MainActivity::class.java, driver.activity.javaClass)
        assertEquals("dana_reyes", Pref.user?.screen_name)
    }

    // A taken username is marked on its field; a member under 13 is refused; neither reaches the server's register.
    @Test
    fun signUpRules() {
        start()
        val users = store.all("users").size
        fillSignup("ben_harmony", "new@example.com", "1990")
        driver.tap("signupButton").wait(2000)
        assertEquals("This username is already taken", driver.find("signupUsername")!!.findViewById<EditText>(R.id.inputView).error?.toString())
        val thisYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)
        driver.type("signupUsername", "young_one").tap("signupBirthday").tap("year").type("year", "${thisYear - 5}").tap("OK")
        driver.tap("signupButton").wait(2000)
        assertEquals("You must be over the age of 13 to create a Melodia account", ShadowToast.getTextOfLatestToast())
        assertEquals(users, store.all("users").size)
    }

    // Without Google Play services the Google button tells so and the app stays on the form.
    @Test
    fun googleSignInWithoutPlayServicesTellsSo() {
        start()
        driver.tap("Log in").tap("gpLoginContainer").wait(1000)
        assertEquals("Google services are not available on this device", ShadowToast.getTextOfLatestToast())
        assertEquals(AuthActivity::class.java, driver.activity.javaClass)
        driver.back().tap("Sign up").tap("gpLoginContainer").wait(1000)
        assertEquals(AuthActivity::class.java, driver.activity.javaClass)
        assertNotNull(driver.find("signupUsername"))
    }

    // Forgot password refuses an empty address, sends the reset request for the member and confirms it, then goes back.
    @Test
    fun forgotPasswordRequestsReset() {
        start()
        driver.tap("Log in").tap("forgotPasswordText").tap("requestPasswordResetButton")
        assertEquals("This field is required", driver.find("forgotPasswordEmail")!!.findViewById<EditText>(R.id.inputView).error?.toString())
        driver.type("forgotPasswordEmail", "ada@example.com").tap("requestPasswordResetButton").wait(2000)
        assertTrue(driver.texts().contains("Reset link sent"))
        assertEquals(store.byLogin("ada_sings")!!.id(), store.all("resets").single().int("user_id"))
        driver.tap("OK")
        assertNull(driver.find("forgotPasswordEmail"))
        assertNotNull(driver.find("emailOrUsername"))
    }

    // A token the server no longer knows is renewed with the stored credentials; when that fails too, the member is logged out.
    @Test
    fun expiredTokenIsRenewedElseLoggedOut() {
        start()
        logIn("ada_sings", "secret123")
        val old = Pref.token
        store.tokens.clear()
        driver.tap("mainMenuButton").tap("navigationMenuHome").wait(3000)
        val renewed = Pref.token
        assertTrue(renewed != old && store.tokens[renewed] == 1)
        driver.tap("mainMenuButton").tap("navigationMenuHome").wait(3000)
        assertTrue(driver.texts().contains("ben_harmony"))
        assertEquals(renewed, Pref.token)
        store.tokens.clear()
        store.byLogin("ada_sings")!!["password"] = "changed-elsewhere"
        driver.tap("mainMenuButton").tap("navigationMenuHome").wait(3000)
        assertEquals(AuthActivity::class.java, driver.activity.javaClass)
        assertNull(Pref.user)
    }

    // While the server is down for maintenance its screen shows and back keeps it; it leaves once the server's check passes.
    @Test
    fun maintenanceScreenUntilServerIsBack() {
        start()
        logIn("ada_sings", "secret123")
        driver.server.maintenance = true
        driver.tap("mainMenuButton").tap("navigationMenuListen").wait(2000)
        assertNotNull(driver.find("maintenanceTitle"))
        driver.back()
        Thread.sleep(6000) // the screen checks the server after 5 s, then every 15 s (a real timer)
        driver.wait(500)
        assertNotNull(driver.find("maintenanceTitle"))
        driver.server.maintenance = false
        val until = System.currentTimeMillis() + 30_000
        while (driver.find("maintenanceTitle") != null && System.currentTimeMillis() < until) driver.wait(500)
        assertNull(driver.find("maintenanceTitle"))
        assertEquals(MainActivity::class.java, driver.activity.javaClass)
    }

    // Log out from the navigation menu ends the session on the server and in the app.
    @Test
    fun logOutFromMenu() {
        start()
        logIn("ada_sings", "secret123")
        val token = Pref.token
        driver.tap("mainMenuButton").tap("navigationMenuLogout").wait(2000)
        assertEquals(AuthActivity::class.java, driver.activity.javaClass)
        assertNull(store.tokens[token])
        assertNull(Pref.user)
        assertTrue(driver.texts().contains("Sign up"))
    }
}
