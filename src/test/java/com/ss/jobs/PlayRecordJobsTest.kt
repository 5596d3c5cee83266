package com.ss.jobs

import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.ss.AppDriver
import com.ss.activities.main.MainActivity
import com.ss.activities.main.RecorderActivity
import com.ss.common.Pref
import com.ss.common.layout.player.ListenPlayerView
import com.ss.scenes.recorder.view.SquareContainerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PlayRecordJobsTest {
    private val driver = AppDriver().startServer()
    private val store get() = driver.server.store

    @After
    fun stop() = driver.stop()

    private fun signIn() = driver.signIn()

    private fun menu(item: String) = driver.tap("mainMenuButton").tap(item).wait(3000)

    private fun waitFor(token: String, maxMs: Long = 60000) {
        var left = maxMs
        while (driver.find(token) == null && left > 0) { driver.wait(500); left -= 500 }
        assertNotNull("'$token' never shown: ${driver.texts()}", driver.find(token))
    }

    private val player get() = driver.find("listenPlayer") as ListenPlayerView

    // A recording row on Home opens the player; it counts the play, plays, and takes a love.
    @Test
    fun playingARecordingFromHome() {
        signIn().tap("Copper Morning").wait(3000)
        assertTrue(driver.texts().containsAll(listOf("Copper Morning", "Northbound Echo", "ben_harmony", "#rock")))
        assertEquals(9, store.row("recordings", 3)!!.get("views").asInt)
        driver.tap("listen_player_control_view").wait(1000)
        assertTrue(player.isPlaying)
        driver.tap("listen_player_recording_actions_loved").wait(1000)
        assertTrue(store.has("love_recordings", 1, 3))
        assertEquals("1", (driver.find("lovedCountView") as TextView).text.toString())
    }

    // A song row opens the recorder; sing, preview, details, post: the server keeps the upload.
    @Test
    fun recordingASongAndPostingIt() {
        // Audio only, as the recorder's camera button leaves it: the video encoder's natives load on x86 only.
        Pref.recorderCameraEnabled = false
        signIn().tap("Sunday Radio").allow()
        waitFor("singButton")
        assertEquals(RecorderActivity::class.java, driver.activity.javaClass)
        driver.tap("singButton")
        waitFor("Upload") // the take ends with the song and the preview offers the upload
        driver.tap("toolbar_recorder_upload")
        waitFor("recordDetailsPost")
        driver.type("recordDetailsDescription", "Sunday take").tap("recordDetailsPost")
        waitFor("Recording saved")
        val rec = store.all("recordings").last()
        assertEquals(listOf(1, 6, "Sunday take"), listOf(rec.get("user_id").asInt, rec.get("song_id").asInt, rec.get("info").asString))
        assertFalse(rec.get("webcam").asBoolean)
        assertTrue(store.mediaFile(rec.get("media").asString)!!.length() > 0)
    }

    // In landscape the camera square takes the height it is given and as much width.
    @Test
    @Config(qualifiers = "land")
    fun cameraSquareHoldsItsHeightInLandscape() {
        val square = SquareContainerView(ApplicationProvider.getApplicationContext())
        square.measure(MeasureSpec.makeMeasureSpec(2000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY))
        assertEquals(listOf(600, 600), listOf(square.measuredWidth, square.measuredHeight))
    }

    // A gold song is refused to a member without gold; the recorder does not open.
    @Test
    fun goldSongIsRefusedWithoutGold() {
        signIn().tap("Quiet Harbour").wait(1000)
        assertEquals(MainActivity::class.java, driver.activity.javaClass)
        assertTrue(driver.texts().toString(), driver.texts().containsAll(listOf("This song is for gold members.", "Purchase")))
    }

    // My recordings lists my own; deleting one removes it on the server and from the list.
    @Test
    fun deletingOneOfMyRecordings() {
        signIn()
        menu("navigationMenuMyRecordings")
        assertTrue(driver.texts().containsAll(listOf("My recordings", "Two Roads Home", "Paper Lanterns")))
        assertFalse(driver.texts().contains("Copper Morning"))
        driver.tap("dotsIconView").tap("recording_bottom_delete").tap("OK").wait(1000)
        assertEquals(null, store.row("recordings", 2))
        assertFalse(driver.texts().contains("Two Roads Home"))
    }

    // My recording's details and privacy: the edited text and privacy are saved on the server.
    @Test
    fun editingMyRecordingDetails() {
        signIn()
        menu("navigationMenuMyRecordings")
        driver.tap("dotsIconView").tap("recording_bottom_privacy_options").wait(2000)
        assertTrue(driver.texts().contains("Open duet, take the other part"))
        driver.type("recordDetailsDescription", "Second try").tap("Members only").tap("recordDetailsPost").wait(1000)
        assertTrue(driver.texts().contains("Changes saved!"))
        driver.tap("OK").wait(1000)
        val rec = store.row("recordings", 2)!!
        assertEquals("Second try", rec.get("info").asString)
        assertTrue(rec.get("members_only").asBoolean)
        assertTrue(driver.texts().contains("My recordings"))
    }

    // A playlist plays its recordings one after the other, counting the playlist's and each recording's plays.
    @Test
    fun playingAPlaylist() {
        signIn()
        menu("navigationMenuPlaylists")
        driver.tap("Evening favourites").wait(3000)
        assertTrue(driver.texts().containsAll(listOf("Playlist", "Copper Morning", "Paper Lanterns")))
        assertEquals(5, store.row("playlists", 1)!!.get("views").asInt)
        driver.tap("listen_player_control_view").wait(1000)
        assertTrue(player.isPlaying)
        driver.tap("listen_player_next_view").wait(2000)
        assertEquals("Paper Lanterns", (driver.find("songTitleView") as TextView).text.toString())
        assertTrue(player.isPlaying)
        assertEquals(13, store.row("recordings", 1)!!.get("views").asInt)
    }
}
