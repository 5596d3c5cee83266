package com.ss.jobs

import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ss.AppDriver
import com.ss.R
import com.ss.activities.main.MainActivity
import com.ss.activities.main.RecorderActivity
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.j

// The browsing screens reached from the main hub (menu, sections, search), signed in as ada_sings.
@RunWith(RobolectricTestRunner::class)
class BrowseJobsTest {
    private val driver = AppDriver().startServer()

    @After
    fun stop() = driver.stop()

    private fun signedIn() = driver.signIn()

    private fun open(menuItem: String) = driver.tap("mainMenuButton").tap(menuItem).wait(2000)

    private fun title() = (driver.find("toolbar_title") as TextView).text.toString()

    /** Views shown inside the view [idName] (e.g. one search tab, not the screen under it). */
    private fun viewsIn(idName: String): List<View> {
        fun walk(v: View): List<View> = if (!v.isShown) emptyList() else
            listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        return driver.find(idName)?.let { walk(it) } ?: emptyList()
    }

    private fun textsIn(idName: String) = viewsIn(idName).mapNotNull { (it as? TextView)?.text?.toString()?.trim()?.takeIf { t -> t.isNotEmpty() } }

    private fun tapIn(idName: String, text: String): AppDriver {
        var v: View? = viewsIn(idName).first { it is TextView && it.text.toString() == text }
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick()
        return driver.wait(300)
    }

    // The Listen tab shows the server's recordings; its member section switches from favourite members to all
    // members; a song found from the Listen tab opens that song's recordings instead of the recorder.
    @Test
    fun listenTabShowsRecordingsAndSongsLeadToTheirRecordings() {
        signedIn()
        open("navigationMenuListen")
        assertEquals("Listen", title())
        assertTrue(driver.texts().containsAll(listOf("Recently recorded", "Paper Lanterns", "cleo_notes")))

        driver.tap("By favorite members")
        driver.tap("All members' recordings").wait(1500)
        assertTrue(driver.texts().containsAll(listOf("All members' recordings", "ben_harmony")))

        driver.tap("mainSearchButton").type("toolbar_search_edit", "Copper").wait(2000)
        tapIn("searchSongsRV", "Copper Morning").wait(2000)
        assertEquals("Copper Morning - Northbound Echo", title())
        assertTrue(driver.texts().contains("ben_harmony"))
        assertFalse(driver.texts().contains("ada_sings"))
    }

    // The Sing tab lists songs; a song is added to favourites from its menu; tapping a song opens the recorder.
    @Test
    fun singTabFavouritesASongAndOpensTheRecorder() {
        signedIn()
        open("navigationMenuSing")
        assertEquals("Sing", title())
        assertTrue(driver.texts().containsAll(listOf("Trending songs", "Copper Morning", "Northbound Echo", "Genres", "Pop")))

        driver.tap("dotsIconView").tap("items_bottom_add_to_favorite").wait(1000)
        assertTrue(driver.server.store.has("fav_songs", 1, 3))

        driver.tap("Copper Morning").wait(1000)
        assertEquals(RecorderActivity::class.java, driver.activity.javaClass)
    }

    // Rules: a gold song is not opened for a member without gold; the dialog leads to the shop instead.
    @Test
    fun goldSongSendsMemberWithoutGoldToTheShop() {
        signedIn()
        open("navigationMenuSing")
        driver.tap("Quiet Harbour").wait(500)
        assertEquals(MainActivity::class.java, driver.activity.javaClass)
        assertTrue(driver.texts().any { it.contains("for gold members") })
        driver.tap("Purchase").wait(2000)
        assertTrue(driver.texts().containsAll(listOf("Store", "Gold membership")))
    }

    // "see more" opens the full list with its sorters; another sorter reorders it from the server.
    @Test
    fun seeMoreOpensTheFullListAndSortsIt() {
        repeat(8) { driver.server.store.insert("recordings", j("user_id" to 2, "song_id" to 3, "media" to "backing.m4a", "info" to "Take $it",
            "allow_loves" to true, "allow_comments" to true, "view_on_profile" to true)) }
        signedIn()
        open("navigationMenuListen")
        driver.tap("itemsListShowMore").wait(2000)
        assertEquals("Recently recorded", title())
        val owners = { driver.texts().first { it in listOf("ada_sings", "ben_harmony", "cleo_notes") } }
        assertEquals("ben_harmony", owners())
        driver.tap("Member A-Z").wait(1500)
        assertEquals("ada_sings", owners())
    }

    // A long list loads its next page: the adapter reports the new rows as inserted, so the list's count
    // stays the adapter's.
    @Test
    fun longListLoadsItsNextPage() {
        repeat(25) { driver.server.store.insert("recordings", j("user_id" to 2, "song_id" to 3, "media" to "backing.m4a", "info" to "Take $it",
            "allow_loves" to true, "allow_comments" to true, "view_on_profile" to true)) }
        signedIn()
        open("navigationMenuListen").tap("Rock").wait(2000)
        val list = (driver.find("genresItemsContainer") as ViewGroup).getChildAt(0) as _BaseRecyclerView<*>
        assertFalse(list.fullyLoaded)
        val adapter = list.findViewById<RecyclerView>(R.id.itemsListRecyclerView).adapter!!
        var notified = adapter.itemCount
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { notified += itemCount }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { notified -= itemCount }
        })
        list.reqFunc()
        driver.wait(2000)
        assertEquals(adapter.itemCount, notified)
        assertTrue(adapter.itemCount > 21)
    }

    // A genre from Sing shows its songs, another genre in the strip shows its own; a genre from Listen shows recordings.
    @Test
    fun genreShowsItsSongsAndSwitches() {
        signedIn()
        open("navigationMenuSing")
        driver.tap("Rock").wait(2000)
        assertEquals("Genres", title())
        assertTrue(driver.texts().containsAll(listOf("Copper Morning", "Echo Valley")))
        assertFalse(driver.texts().contains("Paper Lanterns"))
        driver.tap("Pop").wait(2000)
        assertTrue(driver.texts().containsAll(listOf("Paper Lanterns", "Sunday Radio")))
        assertFalse(driver.texts().contains("Copper Morning"))

        open("navigationMenuListen").tap("Rock").wait(2000)
        assertTrue(driver.texts().containsAll(listOf("Copper Morning", "ben_harmony")))
        assertFalse(driver.texts().contains("ada_sings"))
    }

    // A song's artist opens the artist profile (bio, genres, songs); the heart adds and removes the artist
    // from the member's favourites on the server; its search looks only among the artist's songs.
    @Test
    fun artistProfileShowsTheArtistAndTogglesFavourite() {
        signedIn()
        open("navigationMenuSing")
        driver.tap("Northbound Echo").wait(2000)
        assertTrue(driver.texts().containsAll(listOf("Northbound Echo", "2 Songs", "Rock", "Guitar rock from the coast.", "Copper Morning", "Echo Valley")))
        driver.tap("artistFavoriteIcon").wait(1000)
        assertTrue(driver.server.store.has("fav_artists", 1, 3))
        driver.tap("artistFavoriteIcon").wait(1000)
        assertFalse(driver.server.store.has("fav_artists", 1, 3))

        driver.tap("artistSearchButton").type("toolbar_search_edit", "Sunday").wait(2000)
        assertFalse(textsIn("searchSongsRV").contains("Sunday Radio"))
        driver.type("toolbar_search_edit", "Valley").wait(2000)
        assertTrue(textsIn("searchSongsRV").contains("Echo Valley"))
    }

    // The search panel finds songs, artists and members by name, recordings by song title and by hashtag;
    // fewer than three letters search nothing; "see more" opens all the results.
    @Test
    fun searchFindsSongsArtistsMembersAndTags() {
        repeat(4) { driver.server.store.insert("songs", j("title" to "Night Drive $it", "artist_id" to 1, "genre_id" to 1, "audio" to "backing.m4a")) }
        signedIn()
        driver.tap("mainSearchButton").type("toolbar_search_edit", "Ro").wait(1500)
        assertTrue(textsIn("slideSearchView").isEmpty())

        driver.type("toolbar_search_edit", "Road").wait(2000)
        assertTrue(textsIn("slideSearchView").contains("Two Roads Home"))
        assertFalse(textsIn("slideSearchView").contains("Copper Morning"))

        driver.type("toolbar_search_edit", "ben_h").wait(2000)
        assertTrue(textsIn("slideSearchView").contains("ben_harmony"))

        // After a picked tag suggestion, the next edit searches by its text again.
        driver.type("toolbar_search_edit", "rock")
        (driver.find("toolbar_search_edit") as AutoCompleteTextView).onItemClickListener.onItemClick(null, null, 0, 0)
        driver.wait(1500).type("toolbar_search_edit", "Lanterns").wait(2000)
        assertTrue(textsIn("searchArtistsRV").contains("The Lanterns"))

        driver.type("toolbar_search_edit", "duet").wait(2000).tap("Tags").wait(1500)
        assertTrue(textsIn("searchTabTagsRecordingsRV").containsAll(listOf("Two Roads Home", "cleo_notes")))
        assertTrue(textsIn("searchTabTagsThreadsRV").contains("Favourite duet songs"))

        driver.type("toolbar_search_edit", "Night").wait(2000).tap("Sing")
        tapIn("searchSongsRV", "See more").wait(2000)
        assertEquals("\"Night\" in Songs", title())
        assertTrue(driver.texts().contains("Night Drive 0"))
    }
}
