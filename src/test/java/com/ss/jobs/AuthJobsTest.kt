package com.ss.jobs

import android.widget.EditText
import com.ss.AppDriver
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

    // J2: the preview pages, and its two ways on: log in and sign up.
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

    // J3: log in with a username and password reaches Home and keeps the session.
    @Test
    fun logInReachesHome() {
        start()
        logIn("ada_sings", "secret123")
        assertEquals(MainActivity::class.java, driver.activity.javaClass)
        assertEquals("ada_sings", Pref.user?.screen_name)
        assertEquals(store.tokens[Pref.token], Pref.user?.id)
        assertTrue(driver.texts().contains("Recently recorded"))
    }

    // J3: an empty field is refused on the spot, a wrong password is told, a password typed with a trailing space still logs in.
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

    // J4: sign up with email makes the account on the server, then the welcome screen leads to Home.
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

    // J4: a taken username is marked on its field; a member under 13 is refused; neither reaches the server's register.
    @Test
    fun signUpRules() {
        start()
        val users = store.all("users").size
        fillSignup("ben_harmony", "new@example.com", "1990")
        driver.tap("signupButton").wait(2000)
        assertTrue(driver.texts().isNotEmpty())
        assertEquals("This username is already taken", (driver.find("signupUsername")!!.findViewById<EditText>(com.ss.R.id.inputView)).error?.toString())
        val thisYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)
        driver.type("signupUsername", "young_one").tap("signupBirthday").tap("year").type("year", "${thisYear - 5}").tap("OK")
        driver.tap("signupButton").wait(2000)
        assertEquals("You must be over the age of 13 to create a Melodia account", ShadowToast.getTextOfLatestToast())
        assertEquals(users, store.all("users").size)
    }

    // J5: without Google Play services the Google button tells so and the app stays on the form.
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

    // J6: forgot password sends the reset request for the member and confirms it; an unknown address is told.
    @Test
    fun forgotPasswordRequestsReset() {
        start()
        driver.tap("Log in").tap("forgotPasswordText")
        driver.type("forgotPasswordEmail", "nobody@example.com").tap("requestPasswordResetButton").wait(2000)
        assertEquals("We can't find a user with that e-mail address.", ShadowToast.getTextOfLatestToast())
        driver.type("forgotPasswordEmail", "ada@example.com").tap("requestPasswordResetButton").wait(2000)
        assertTrue(driver.texts().contains("Reset link sent"))
        assertEquals(store.byLogin("ada_sings")!!.id(), store.all("resets").single().int("user_id"))
        driver.tap("Ok")
        assertNull(driver.find("forgotPasswordEmail"))
        assertNotNull(driver.find("emailOrUsername"))
    }
}
