package com.ss.jobs

import com.ss.AppDriver
import com.ss.activities.AuthActivity
import com.ss.activities.main.MainActivity
import com.ss.common.backend.api.UrlLevel
import com.ss.scenes.player.PlayerFragment
import com.ss.scenes.playlists.PlaylistPlayerFragment
import com.ss.scenes.user.UserProfileFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The launcher checks the app version with the server, then routes by the stored session;
// shared links (DeepLinkActivity) and push messages (the messaging service) route through it too.
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    private val driver = AppDriver().startServer()

    @After
    fun stop() = driver.stop()

    private fun front() = (driver.activity as MainActivity).foregroundFragment()

    @Test
    fun launcherReachesSignInWhenNoUserIsStored() {
        driver.launch().wait(4000)
        assertEquals(AuthActivity::class.java, driver.activity.javaClass)
        assertTrue(driver.texts().contains("Sign up"))
    }

    // A shared link opened from another app: recording, member and playlist links open their screens.
    @Test
    fun sharedLinksOpenTheirRecordingAndMember() {
        driver.signIn()
        driver.open("${UrlLevel.Prod.webViewUrl}/play/3").wait(4000)
        assertTrue(front() is PlayerFragment)
        assertTrue(driver.texts().toString(), driver.texts().containsAll(listOf("Copper Morning", "ben_harmony")))
        driver.open("${UrlLevel.Prod.webViewUrl}/user/3").wait(4000)
        assertTrue(front() is UserProfileFragment)
        assertTrue(driver.texts().contains("cleo_notes"))
        driver.open("${UrlLevel.Prod.webViewUrl}/playlist/1").wait(4000)
        assertTrue(front() is PlaylistPlayerFragment)
    }

    // A push message posts a notification; its tap opens the app at the recording it names.
    @Test
    fun pushedNotificationOpensItsRecording() {
        driver.signIn()
        driver.push(mapOf("recording" to "3")).tapNotification().wait(4000)
        assertTrue(front() is PlayerFragment)
        assertTrue(driver.texts().contains("Copper Morning"))
    }
}
