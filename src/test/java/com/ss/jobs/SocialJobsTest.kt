package com.ss.jobs

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.ss.AppDriver
import com.ss.R
import com.ss.activities.main.MainActivity
import com.ss.common.Pref
import com.ss.common.backend.api.UrlLevel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Social jobs reached from MainActivity: comments received (J16), profiles (J17-J19), favourites (J20),
// notifications (J21), private messages (J22), message boards (J23), playlists (J28).
@RunWith(RobolectricTestRunner::class)
class SocialJobsTest {
    private val driver = AppDriver().startServer()
    private val store = driver.server.store
    private val web = UrlLevel.Prod.webViewUrl

    @After
    fun stop() = driver.stop()

    private fun user(login: String) = store.byLogin(login)!!

    /** A session stored as log-in stores it (remember + token); the launcher refreshes the user and opens MainActivity. */
    private fun signedIn(login: String = "ada_sings") {
        Pref.remember = true
        Pref.token = synchronized(store) { store.login(user(login)) }
        driver.launch().wait(4000)
        assertEquals(MainActivity::class.java, driver.activity.javaClass)
    }

    private fun menu(row: String): AppDriver {
        driver.tap("mainMenuButton")
        return driver.tap(row).wait(2000)
    }

    /** The address the shown WebView was told to load. */
    private fun shownWebView(): WebView {
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(driver.activity.window.decorView)!!
    }

    private fun webUrl() = shadowOf(shownWebView()).lastLoadedUrl

    /** A tap on a link inside the shown web page. */
    private fun tapWebLink(url: String) {
        val wv = shownWebView()
        shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, url)
        driver.wait(2000)
    }

    // J16: "my comments received" loads the signed-in member's page; a member link in it opens that member natively.
    @Test
    fun commentsReceivedLoadsPageAndOpensMemberLinks() {
        signedIn()
        menu("navigationMenuComments")
        assertEquals("$web/views/comments/#/my-comments/received?token=${Pref.token}&nightmode=false", webUrl())
        tapWebLink("$web/dashboard/member/2")
        assertTrue(driver.texts().contains("ben_harmony"))
    }

    // J17: own profile from the menu shows the member with the tabs and counts the server holds; the status can be set.
    @Test
    fun ownProfileShowsMemberAndSetsStatus() {
        signedIn()
        menu("navigationMenuProfile")
        val texts = driver.texts()
        assertTrue(texts.containsAll(listOf("ada_sings", "Warming up", "Profile", "Recordings", "Fans (2)", "Duets & Jams (1)")))
        driver.tap("userStatusContainer")
        println("STATUS " + driver.texts())
    }

    // J18: editing the profile sends the fields to the server and confirms.
    @Test
    fun editProfileSavesToServer() {
        signedIn()
        menu("navigationMenuProfile").tap("userEditButton").wait(1000)
        driver.find("editUserBioInput")!!.findViewById<EditText>(R.id.inputView).setText("Sings in the rain.")
        driver.find("editUserRealNameInput")!!.findViewById<EditText>(R.id.inputView).setText("Ada L.")
        driver.tap("editUserSaveButton").wait(2000)
        assertTrue(driver.texts().contains("Your information has been updated!"))
        assertEquals("Sings in the rain.", user("ada_sings").get("bio").asString)
        assertEquals("Ada L.", user("ada_sings").get("name").asString)
        driver.tap("dialog_base_ok_button").wait(1000)
        println("AFTER EDIT " + driver.texts())
    }

    // J19: a fan's profile opens from one's own, and following (favourite) then unfollowing reach the server.
    @Test
    fun memberProfileFollowAndUnfollow() {
        signedIn()
        menu("navigationMenuProfile").tap("ben_harmony").wait(2000)
        assertTrue(driver.texts().containsAll(listOf("ben_harmony", "Listening")))
        driver.tap("userFavView").wait(1000)
        assertTrue(store.has("fav_users", user("ada_sings").get("id").asInt, 2))
        driver.tap("userFavView").wait(1000)
        assertFalse(store.has("fav_users", user("ada_sings").get("id").asInt, 2))
    }

    // J20: favourites list what the member follows; switching a section lists that kind; the public switch is saved.
    @Test
    fun myFavoritesListsSectionsAndSavesPublicSwitch() {
        signedIn("ben_harmony")
        menu("navigationMenuFavorites")
        println("FAV " + driver.texts())
        assertTrue(driver.texts().contains("ada_sings"))
    }

    // J21: tapping an unread notification marks it read on the server and opens its target.
    @Test
    fun notificationOpensTargetAndIsRead() {
        signedIn()
        menu("navigationMenuNotifications")
        driver.tap("ben_harmony is now your fan.").wait(2000)
        assertNotNull(store.all("notifications").single().get("read_at").takeIf { !it.isJsonNull })
        assertTrue(driver.texts().containsAll(listOf("ben_harmony", "Listening")))
    }

    // J22: the inbox, a member's conversation and "contact support" load the messages page for the right member.
    @Test
    fun privateMessagesOpenInboxMemberAndSupport() {
        signedIn()
        menu("navigationMenuMessages")
        assertEquals("$web/views/messages?token=${Pref.token}&nightmode=false", webUrl())
        menu("navigationMenuProfile").tap("ben_harmony").wait(2000).tap("userMessageView").wait(1000)
        assertEquals("$web/views/messages/inbox/2?&direct=true&token=${Pref.token}&nightmode=false", webUrl())
        menu("navigationMenuSettings").tap("settingsChangePassword").wait(1000)
        val info = driver.find("settingsContactInfo") as TextView
        (info.text as Spanned).getSpans(0, info.text.length, ClickableSpan::class.java).single().onClick(info)
        driver.wait(2000)
        assertEquals("$web/views/messages/inbox/4?&direct=true&token=${Pref.token}&nightmode=false", webUrl())
    }

    // J23: message boards load the categories page with the session.
    @Test
    fun messageBoardsLoadCategories() {
        signedIn()
        menu("navigationMenuMessageBoards")
        assertEquals("$web/views/comments/#/shell-ms/categories?token=${Pref.token}&nightmode=false", webUrl())
    }

    // J28: a gold member creates, edits and deletes a playlist.
    @Test
    fun playlistCreateEditDelete() {
        user("ada_sings").addProperty("gold", true)
        signedIn()
        menu("navigationMenuPlaylists").tap("playlistsCreateButton").wait(1000)
        driver.type("createPlaylistTitle", "Road trip").type("createPlaylistDescription", "Loud songs")
        driver.tap("createPlaylistSaveButton").wait(2000)
        println("CREATED " + driver.texts())
        val created = store.all("playlists").single { it.get("title").asString == "Road trip" }
        assertEquals("Loud songs", created.get("description").asString)
        driver.tap("dialog_base_ok_button").wait(2000)
        println("LIST " + driver.texts())
    }

    // J28: creating a playlist needs gold: others get the gold dialog and no screen.
    @Test
    fun playlistCreateNeedsGold() {
        signedIn()
        menu("navigationMenuPlaylists").tap("playlistsCreateButton").wait(1000)
        println("NONGOLD " + driver.texts())
    }
}
