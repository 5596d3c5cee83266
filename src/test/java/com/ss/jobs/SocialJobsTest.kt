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
import org.robolectric.shadows.ShadowToast
import stubserver.id
import stubserver.int
import stubserver.obj
import stubserver.str

// Social jobs reached from MainActivity's navigation menu: comments received, own profile,
// edit profile, member profile, favourites, notifications, private messages,
// message boards, playlists.
@RunWith(RobolectricTestRunner::class)
class SocialJobsTest {
    private val driver = AppDriver().startServer()
    private val store = driver.server.store
    private val web = UrlLevel.Prod.webViewUrl

    @After
    fun stop() = driver.stop()

    private fun user(login: String) = store.byLogin(login)!!

    private fun signedIn(login: String = "ada_sings") { driver.signIn(login) }

    private fun menu(row: String): AppDriver = driver.tap("mainMenuButton").tap(row).wait(2000)

    private fun shownWebView(): WebView {
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find((driver.activity as MainActivity).foregroundFragment()!!.requireView())!!
    }

    /** The address the WebView of the screen in front was told to load. */
    private fun webUrl() = shadowOf(shownWebView()).lastLoadedUrl

    /** A tap on a link inside the shown web page. */
    private fun tapWebLink(url: String) {
        val wv = shownWebView()
        shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, url)
        driver.wait(2000)
    }

    /** The texts shown inside the view [id] names. */
    private fun textsIn(id: String): List<String> {
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        return all(driver.find(id)!!).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }
    }

    /** Taps the "more" dots of the row that shows [text] (inside the view [inId] names). */
    private fun tapRowDots(text: String, inId: String? = null): AppDriver {
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        var row: View? = if (inId == null) driver.find(text) else all(driver.find(inId)!!).first { it.isShown && (it as? TextView)?.text?.toString() == text }
        while (row != null && row.findViewById<View>(R.id.dotsIconView) == null) row = row.parent as? View
        row!!.findViewById<View>(R.id.dotsIconView).performClick()
        return driver.wait(500)
    }

    // "my comments received" loads the member's page with the session; a member link in it opens that member natively.
    @Test
    fun commentsReceivedLoadsPageAndOpensMemberLinks() {
        signedIn()
        menu("navigationMenuComments")
        assertEquals("$web/views/comments/#/my-comments/received?token=${Pref.token}&nightmode=false", webUrl())
        tapWebLink("$web/dashboard/member/2")
        assertTrue(driver.texts().toString(), driver.texts().containsAll(listOf("ben_harmony", "Listening")))
    }

    // Own profile shows the member with what the server counts; the status is set through the status panel.
    @Test
    fun ownProfileShowsMemberAndSetsStatus() {
        signedIn()
        menu("navigationMenuProfile")
        assertTrue(driver.texts().toString(), driver.texts().containsAll(listOf("ada_sings", "Warming up", "Recordings (2)", "Duets & Jams (1)", "Fans (2)")))
        driver.tap("userStatusContainer").type("profile_bottom_status_input", "On tour").tap("profile_bottom_status_save").wait(1000)
        assertEquals("On tour", user("ada_sings").str("status"))
        assertTrue(driver.texts().toString(), driver.texts().contains("On tour"))
    }

    // The edit screen sends name, bio and birth date to the server and confirms; reopened, it shows the birth date kept.
    @Test
    fun editProfileSavesToServer() {
        signedIn()
        menu("navigationMenuProfile").tap("userEditButton").wait(1000)
        driver.type("editUserRealNameInput", "Ada L.").type("editUserBioInput", "Sings in the rain.")
        driver.tap("editUserBirthDateInput").tap("year").type("year", "1996").tap("OK")
        driver.tap("editUserSaveButton").wait(2000)
        assertTrue(driver.texts().toString(), driver.texts().contains("Your information has been updated!"))
        assertEquals("Ada L.", user("ada_sings").str("name"))
        assertEquals("Sings in the rain.", user("ada_sings").str("bio"))
        assertTrue(user("ada_sings").str("dob")!!.startsWith("1996-03-12"))
        driver.tap("dialog_base_ok_button").wait(2000)
        assertTrue(driver.texts().toString(), driver.texts().contains("Sings in the rain."))
        driver.tap("userEditButton").wait(1000)
        assertTrue(driver.texts().toString(), driver.texts().contains("12/03/1996"))
    }

    // A fan's profile opens from one's own; following (favourite) and unfollowing reach the server.
    @Test
    fun memberProfileFollowAndUnfollow() {
        signedIn()
        menu("navigationMenuProfile").tap("ben_harmony").wait(2000)
        assertTrue(driver.texts().toString(), driver.texts().containsAll(listOf("ben_harmony", "Listening")))
        val me = user("ada_sings").id()
        driver.tap("userFavView").wait(1000)
        assertTrue(store.has("fav_users", me, 2))
        driver.tap("userFavView").wait(1000)
        assertFalse(store.has("fav_users", me, 2))
    }

    // Favourites list the members followed; another section lists that kind; the public switch is saved.
    @Test
    fun myFavoritesListsSectionsAndSavesPublicSwitch() {
        signedIn("ben_harmony")
        menu("navigationMenuFavorites")
        assertTrue(driver.texts().toString(), driver.texts().contains("ada_sings"))
        driver.tap("Favorite members").tap("Favorite recordings").wait(1500)
        assertTrue(driver.texts().toString(), driver.texts().contains("Paper Lanterns"))
        driver.tap("myFavoritesSwitchView").wait(1000)
        assertFalse(user("ben_harmony").obj("settings").get("public_favorites").asBoolean)
    }

    // Tapping an unread notification marks it read on the server and opens its target.
    @Test
    fun notificationOpensTargetAndIsRead() {
        signedIn()
        menu("navigationMenuNotifications")
        driver.tap("ben_harmony is now your fan.").wait(2000)
        assertNotNull(store.all("notifications").single().str("read_at"))
        assertTrue(driver.texts().toString(), driver.texts().containsAll(listOf("ben_harmony", "Listening")))
    }

    // A member's "message", the inbox and "contact support" load the messages page for the right member.
    @Test
    fun privateMessagesOpenMemberInboxAndSupport() {
        signedIn()
        menu("navigationMenuProfile").tap("ben_harmony").wait(2000).tap("userMessageView").wait(1000)
        assertEquals("$web/views/messages/inbox/2?&direct=true&token=${Pref.token}&nightmode=false", webUrl())
        tapWebLink("$web/views/comments/#/shell-ms/categories")
        driver.tap("navigationMenuMessages").wait(1000)
        assertEquals("$web/views/messages?token=${Pref.token}&nightmode=false", webUrl())
        tapWebLink("$web/views/comments/#/shell-ms/categories")
        driver.tap("navigationMenuSettings").wait(1000).tap("settingsChangePassword").wait(1000)
        val info = driver.find("settingsContactInfo") as TextView
        (info.text as Spanned).getSpans(0, info.text.length, ClickableSpan::class.java).single().onClick(info)
        driver.wait(2000)
        assertEquals("$web/views/messages/inbox/${user("support").id()}?&direct=true&token=${Pref.token}&nightmode=false", webUrl())
    }

    // Message boards load the categories page with the session.
    @Test
    fun messageBoardsLoadCategories() {
        signedIn()
        menu("navigationMenuMessageBoards")
        assertEquals("$web/views/comments/#/shell-ms/categories?token=${Pref.token}&nightmode=false", webUrl())
    }

    // A gold member creates a playlist, edits one and deletes one.
    @Test
    fun playlistCreateEditDelete() {
        user("ada_sings").addProperty("gold", true)
        signedIn()
        menu("navigationMenuPlaylists").tap("playlistsCreateButton").wait(1000).tap("createPlaylistSaveButton")
        assertEquals("This field is required", (driver.find("createPlaylistTitle") as EditText).error)
        driver.type("createPlaylistTitle", "Road trip").type("createPlaylistDescription", "Loud songs")
        driver.tap("createPlaylistSaveButton").wait(2000)
        assertTrue(driver.texts().toString(), driver.texts().contains("Your playlist \"Road trip\" has been created!"))
        assertEquals("Loud songs", store.all("playlists").single { it.str("title") == "Road trip" }.str("description"))
        driver.tap("dialog_base_ok_button").wait(2000)
        assertTrue(driver.texts().toString(), driver.texts().contains("Road trip"))

        driver.tap("dotsIconView").tap("items_bottom_playlist_edit").wait(2000)
        driver.type("createPlaylistTitle", "Evening songs").tap("createPlaylistSaveButton").wait(2000)
        assertTrue(driver.texts().toString(), driver.texts().contains("Your playlist info has been updated!"))
        assertEquals("Evening songs", store.row("playlists", 1)!!.str("title"))
        driver.tap("dialog_base_ok_button").wait(2000)
        assertTrue(driver.texts().toString(), driver.texts().contains("Evening songs"))

        driver.tap("dotsIconView").tap("items_bottom_playlist_delete").tap("dialog_base_ok_button").wait(2000)
        assertNull(store.row("playlists", 1))
        assertFalse(driver.texts().toString(), driver.texts().contains("Evening songs"))
    }

    // Creating a playlist needs gold: others get the gold dialog and stay on the list.
    @Test
    fun playlistCreateNeedsGold() {
        signedIn()
        menu("navigationMenuPlaylists").tap("playlistsCreateButton").wait(1000)
        assertTrue(driver.texts().toString(), driver.texts().contains("Creating playlists is for gold members."))
        assertNull(driver.find("createPlaylistTitle"))
    }

    // Links inside the web pages open native screens: another member, oneself (own profile), a conversation.
    @Test
    fun webPageLinksOpenNativeScreens() {
        signedIn()
        menu("navigationMenuComments")
        tapWebLink("$web/dashboard/member/${user("ada_sings").id()}")
        assertNotNull(driver.find("userEditButton"))
        driver.back()
        tapWebLink("$web/private-message/inbox/3")
        assertEquals("$web/views/messages/inbox/3?&direct=true&token=${Pref.token}&nightmode=false", webUrl())
    }

    // A status with more than 7 capitals is refused before anything is sent.
    @Test
    fun statusWithTooManyCapitalsIsRefused() {
        signedIn()
        menu("navigationMenuProfile").tap("userStatusContainer").type("profile_bottom_status_input", "ON TOUR NOW").tap("profile_bottom_status_save")
        assertEquals("Your status may have at most 7 capital letters", ShadowToast.getTextOfLatestToast())
        assertEquals("Warming up", user("ada_sings").str("status"))
    }

    // A fan who has since blocked you: the profile is refused by the server and the blocked popup shows.
    @Test
    fun blockedMemberProfileShowsBlockedPopup() {
        store.add("block_users", 2, user("ada_sings").id())
        signedIn()
        menu("navigationMenuProfile").tap("ben_harmony").wait(2000)
        assertTrue(driver.texts().toString(), driver.texts().contains("Apologies! You are blocked from viewing this member’s Profile."))
    }

    // "mark all as read" reads every notification on the server; a read one then opens without another call.
    @Test
    fun notificationsMarkAllReadThenOpenDirectly() {
        signedIn()
        menu("navigationMenuNotifications").tap("notificationsMarkAll").wait(1500)
        val readAt = store.all("notifications").single().str("read_at")
        assertNotNull(readAt)
        driver.tap("ben_harmony is now your fan.").wait(2000)
        assertTrue(driver.texts().toString(), driver.texts().containsAll(listOf("ben_harmony", "Listening")))
        assertEquals(readAt, store.all("notifications").single().str("read_at"))
    }

    // A gold member adds an own recording to a playlist from its menu, and removes one in the playlist's player.
    @Test
    fun playlistAddAndRemoveRecording() {
        user("ada_sings").addProperty("gold", true)
        signedIn()
        menu("navigationMenuProfile")
        tapRowDots("Two Roads Home").tap("Add to playlist").wait(1500)
        driver.tap("Circle picks").tap("playlist_bottom_add").wait(1500)
        assertTrue(store.items(2).any { it.int("recording_id") == 2 })
        driver.back().tap("userMenuButton").tap("navigationMenuPlaylists").wait(2000)
        driver.tap("Evening favourites").wait(3000)
        tapRowDots("Paper Lanterns", "rvPlaylistRecordings").tap("Remove from playlist").tap("dialog_base_ok_button").wait(1500)
        assertTrue(store.items(1).none { it.int("recording_id") == 1 })
        assertEquals(listOf("Copper Morning"), textsIn("rvPlaylistRecordings").filter { it in listOf("Copper Morning", "Paper Lanterns") })
    }
}
