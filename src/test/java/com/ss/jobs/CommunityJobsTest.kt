/*
 * Robolectric tests that drive the app through AppDriver against the stub server. Each test signs
 * in as a seeded member, moves through the navigation drawer, contests and inner circles by
 * tapping views by id name or shown text, then checks both the screen (texts, toasts, field
 * errors, foreground fragment) and the rows the server's store holds. The menu, contests and
 * tapInRow helpers return the driver so steps chain. Some tests sign in as a second member partway
 * through, so the second member sees what the first left on the same server.
 */
package com.ss.jobs

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ss.AppDriver
import com.ss.activities.main.MainActivity
import com.ss.common.Pref
import com.ss.scenes.innercircles.InnerCirclesFragment
import com.ss.scenes.player.PlayerFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubserver.int
import stubserver.j
import stubserver.str

@RunWith(RobolectricTestRunner::class)
class CommunityJobsTest {
    /**
     * JUnit builds a new instance for every test method, so each test starts its own server and
     * driver here, before its body runs.
     */
    private val driver = AppDriver().startServer()
    /**
     * A getter, so each use reads the current driver.server.store.
     */
    private val store get() = driver.server.store

    /**
     * Runs after every test, failed ones included, so each server is stopped.
     */
    @After
    fun stop() = driver.stop()

    /**
     * Gold defaults to false; only tests that need gold pass true. A second call switches the
     * signed-in member on the same server.
     */
    private fun signedIn(login: String, gold: Boolean = false) = driver.signIn(login, gold = gold)

    /**
     * Opens the drawer by calling MainActivity directly, so MainActivity must be in front or the
     * cast throws.
     */
    private fun menu(row: String): AppDriver {
        (driver.activity as MainActivity).openNavigationMenu()
        // The 300 ms lets the drawer lay out before its row is tapped; the 2000 ms lets the chosen
        // screen load.
        return driver.wait(300).tap(row).wait(2000)
    }

    /** Opens Contests from the menu and accepts the terms shown on a first visit. */
    private fun contests(): AppDriver {
        // The terms dialog shows on a visit only while "Don't show again" has not been ticked, so
        // its presence is checked rather than assumed.
        menu("navigationMenuContests")
        if (driver.find("dialog_base_dont_show_again") != null) driver.tap("dialog_base_ok_button")
        return driver
    }

    /** Taps view [id] (else the row itself) in the row of list [listId] that shows [text]. */
    private fun tapInRow(listId: String, text: String, id: String? = null): AppDriver {
        // Descends through view groups and stops at the first RecyclerView on each branch; its
        // attached children are the rows, so only rows currently laid out can match.
        fun rows(v: View): List<View> = when (v) {
            is RecyclerView -> (0 until v.childCount).map { v.getChildAt(it) }
            is ViewGroup -> (0 until v.childCount).flatMap { rows(v.getChildAt(it)) }
            else -> emptyList()
        }
        // Exact text match on the view or any descendant, with no trimming.
        fun shows(v: View): Boolean = (v is TextView && v.text.toString() == text) || (v is ViewGroup && (0 until v.childCount).any { shows(v.getChildAt(it)) })
        // Throws if the list id is not found or no row shows the text.
        val row = rows(driver.find(listId)!!).first { shows(it) }
        (id?.let { row.findViewById<View>(driver.app.resources.getIdentifier(it, "id", driver.app.packageName)) } ?: row).performClick()
        return driver.wait(500)
    }

    /**
     * The latest toast, shown or not yet replaced; null when none was shown.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * The invites table also holds circle invites, so rows are filtered by item type and contest
     * id.
     */
    private fun contestInvites(contestId: Int) = store.all("invites").filter { it.str("item_type") == "contest" && it.int("item_id") == contestId }

    // A first visit shows the contest terms; a member auditions for an open contest with one of their recordings.
    @Test
    fun memberAuditionsForOpenContest() {
        signedIn("cleo_notes")
        menu("navigationMenuContests")
        assertTrue(driver.texts().any { it.contains("Contests are run by members") })
        // OK without the tick dismisses the terms for this visit only.
        driver.tap("dialog_base_ok_button").tap("Rock night").wait(2000)
        driver.tap("Join contest").wait(1500)
        assertTrue(driver.texts().contains("Audition required"))
        driver.tap("Paper Lanterns").tap("contestBottomPickerSubmit").wait(2000)
        assertTrue(driver.texts().contains("Audition Submitted!"))
        val audition = contestInvites(2).single()
        // Inviter 3 is cleo_notes, and recording 6 is the Paper Lanterns she picked.
        assertEquals(3, audition.int("inviter_id"))
        assertEquals(6, audition.int("recording_id"))
        assertTrue(driver.texts().contains("Contestants (1)"))
        // The host's notification of it opens that contest, then the audition's recording (members only: any signed-in member sees it).
        signedIn("ben_harmony")
        // Ticking the box before OK sets Pref.wasContestEulaDisplayed, as
        // contestTermsAndEntryRules checks.
        menu("navigationMenuContests").tap("dialog_base_dont_show_again_container").tap("dialog_base_ok_button")
        // The notification is found by its text; 3000 ms covers opening the contest and then the
        // recording.
        menu("navigationMenuNotifications").tap("cleo_notes auditioned for Rock night.").wait(3000)
        assertTrue(PlayerFragment::class.java.isInstance((driver.activity as MainActivity).foregroundFragment()))
        // The message argument prints the screen's texts if the check fails.
        assertTrue(driver.texts().toString(), driver.texts().containsAll(listOf("Paper Lanterns", "cleo_notes")))
        driver.back().wait(1000)
        assertTrue(driver.texts().toString(), driver.texts().containsAll(listOf("Rock night", "Contestants (1)")))
    }

    // A participant submits a recording to the contest's current round.
    @Test
    fun participantSubmitsRecordingToRound() {
        signedIn("ben_harmony")
        contests().tap("Summer voices").wait(2000)
        driver.tap("Submit recording").wait(1500).tap("Sunday Radio").tap("contestBottomPickerSubmit").wait(2000)
        assertTrue(driver.texts().contains("Recording Submitted!"))
        // Member 2 is ben_harmony, recording 4 is Sunday Radio and round 1 is the contest's
        // current round.
        assertTrue(store.all("submissions").any { it.int("user_id") == 2 && it.int("recording_id") == 4 && it.int("round_id") == 1 })
        // One entry a round: the action turns into a note.
        driver.tap("Ok")
        assertTrue(driver.texts().contains("Thanks for your submission, check back soon"))
        // find by text returns null once no view shows it.
        assertNull(driver.find("Submit recording"))
    }

    // Rules: the terms come back until "Don't show again" is ticked; an entry needs a picked recording; one audition waits for the hosts.
    @Test
    fun contestTermsAndEntryRules() {
        signedIn("cleo_notes")
        menu("navigationMenuContests").tap("dialog_base_ok_button")
        menu("navigationMenuContests")
        // The first visit closed the terms without the tick, so they show again.
        assertTrue(driver.find("dialog_base_dont_show_again")!!.isShown)
        driver.tap("dialog_base_dont_show_again_container").tap("dialog_base_ok_button")
        assertTrue(Pref.wasContestEulaDisplayed)
        menu("navigationMenuContests")
        assertNull(driver.find("dialog_base_dont_show_again"))

        // Submitting with nothing picked only toasts, and no invite is stored.
        driver.tap("Rock night").wait(2000).tap("Join contest").wait(1500).tap("contestBottomPickerSubmit")
        assertEquals("Select recording to submit", toast())
        assertTrue(contestInvites(2).isEmpty())
        // The first audition is sent and its confirmation closed; the second join below must be
        // refused.
        driver.tap("Paper Lanterns").tap("contestBottomPickerSubmit").wait(2000).tap("Ok")
        driver.tap("Join contest").wait(1500)
        // The pick is made inside the suggestions list's rows, then the refusal toast leaves
        // exactly one invite.
        tapInRow("contestBottomPickerSuggestionsRV", "Paper Lanterns").tap("contestBottomPickerSubmit").wait(2000)
        assertEquals("Your audition is waiting for the hosts.", toast())
        assertEquals(1, contestInvites(2).size)
    }

    // A member creates a contest with three rounds.
    @Test
    fun hostCreatesContestWithRounds() {
        signedIn("ada_sings")
        contests().tap("contestsCreateButton").wait(1500)
        driver.type("createContestsName", "Open mic").type("createContestsDescription", "Any song goes")
        driver.tap("createContestsRounds").wait(500)
        // find("1") returns the picker item that shows that text; the loop climbs parents to its
        // RecyclerView and throws if none is an ancestor.
        var list: View? = driver.find("1")
        while (list !is RecyclerView) list = list!!.parent as View
        // Scrolling to position 3 lays out the "3" item before it is tapped.
        list.scrollToPosition(3)
        driver.wait(300).tap("3")
        // Start date, then time: the pickers' OK buttons.
        driver.tap("recordDetailsContestsStartDate").tap("OK").tap("OK")
        driver.tap("createContestsPost").wait(2000)
        assertTrue(driver.texts().contains("Contest Created!"))
        val contest = store.all("contests").single { it.str("name") == "Open mic" }
        // User 1 is ada_sings, the member signed in.
        assertEquals(1, contest.int("user_id"))
        assertEquals(3, contest.int("rounds_count"))
        assertEquals("Any song goes", contest.str("description"))
    }

    // The host removes a participant, closes the current round and posts the next one.
    @Test
    fun hostRunsRoundsAndParticipants() {
        signedIn("ada_sings")
        contests().tap("Summer voices").wait(2000)
        // Deletes from cleo_notes's row, then confirms. participant(1, 3) reads contest 1, user 3.
        tapInRow("contestDetailsMembersRV", "cleo_notes", "userDeleteView").tap("dialog_base_ok_button").wait(1500)
        assertFalse(store.participant(1, 3)!!.get("active").asBoolean)
        driver.tap("contestDetailsActionCloseRound").tap("dialog_base_ok_button").wait(1500)
        // The close action's text is gone once the round is closed.
        assertNull(driver.find("Close round"))
        driver.tap("contestDetailsActionPostRound").wait(1000)
        driver.type("contest_bottom_round_title_input", "Ballads").type("contest_bottom_round_description_input", "Slow songs")
        driver.tap("contest_bottom_round_post").wait(2000)
        // The rounds keep their order: Round 1 now inactive, the new one active.
        assertEquals(listOf("Round 1" to false, "Ballads" to true), store.rounds(1).map { it.str("name") to it.get("active").asBoolean })
        assertTrue(driver.texts().contains("Round 2 Deadline"))
        assertTrue(driver.texts().contains("Ballads"))
    }

    // The host accepts a pending audition, which makes its singer a participant.
    @Test
    fun hostAcceptsAudition() {
        // Seeded under the store's monitor before sign-in, so the pending audition (cleo 3
        // inviting ben 2 to contest 2 with recording 6) is there when the contest first loads.
        synchronized(store) { store.insert("invites", j("inviter_id" to 3, "invited_id" to 2, "item_type" to "contest", "item_id" to 2, "recording_id" to 6)) }
        signedIn("ben_harmony")
        contests().tap("Rock night").wait(2000)
        assertTrue(driver.texts().contains("Contestants (1)"))
        tapInRow("contestDetailsCandidaciesRV", "cleo_notes", "inviteAcceptView").wait(1500)
        assertTrue(store.participant(2, 3)!!.get("active").asBoolean)
        // After acceptance the singer counts as a member.
        assertTrue(driver.texts().contains("Members (1)"))
    }

    // Rules: the form asks for a name and a start date before anything is sent; a new round waits until the current one is closed.
    @Test
    fun contestFormAndRoundRules() {
        signedIn("ada_sings")
        contests().tap("contestsCreateButton").wait(1500).tap("createContestsPost")
        // An empty name is refused on its field, before any request.
        assertEquals("This field is required", (driver.find("createContestsName") as TextView).error?.toString())
        driver.type("createContestsName", "Open mic").type("createContestsDescription", "Any song goes").tap("createContestsPost")
        assertEquals("Please choose when the contest starts.", toast())
        assertTrue(driver.texts().contains("Cancel"))
        // Still the seeded three contests: neither attempt reached the server.
        assertEquals(3, store.all("contests").size)

        // Cancel closes the dialog, and back leaves the form.
        driver.tap("Cancel").back().tap("Summer voices").wait(2000)
        driver.tap("contestDetailsActionPostRound").wait(1000)
        driver.type("contest_bottom_round_title_input", "Ballads").type("contest_bottom_round_description_input", "Slow songs")
        driver.tap("contest_bottom_round_post").wait(2000)
        // Round 1 is still active, so the post is refused and the contest keeps one round.
        assertEquals("Close the current round first.", toast())
        assertEquals(1, store.rounds(1).size)
    }

    // A member accepts an invitation, finds the circle among those they belong to, and leaves it.
    @Test
    fun memberJoinsByInviteThenLeaves() {
        signedIn("ben_harmony")
        menu("navigationMenuInnerCircles").tap("Invites").wait(1500)
        assertTrue(driver.texts().contains("Harmony club"))
        driver.tap("inviteAcceptView").wait(1500)
        // Circle 1 (Harmony club) now lists member 2, ben_harmony.
        assertTrue(store.has("ic_member", 1, 2))
        driver.tap("Member of").wait(1500).tap("Harmony club").wait(2000)
        assertTrue(driver.texts().contains("Members (3)"))
        driver.tap("circleDetailsActionLeave").tap("dialog_base_ok_button").wait(1500)
        assertFalse(store.has("ic_member", 1, 2))
        // Leaving returns to the circles list.
        assertTrue(InnerCirclesFragment::class.java.isInstance((driver.activity as MainActivity).foregroundFragment()))
    }

    // Rules: a declined invitation leaves the list and gives no membership.
    @Test
    fun declinedInviteGivesNoMembership() {
        signedIn("ben_harmony")
        menu("navigationMenuInnerCircles").tap("Invites").wait(1500).tap("inviteDeclineView").wait(1500)
        // The invite row stays with accepted false; single also asserts it was not deleted.
        assertFalse(store.all("invites").single { it.int("id") == 1 }.get("accepted").asBoolean)
        assertFalse(store.has("ic_member", 1, 2))
        assertFalse(driver.texts().contains("Harmony club"))
        driver.tap("Member of").wait(1500)
        // The empty-list text shows because the decline gave no membership.
        assertTrue(driver.texts().contains("Nothing here yet"))
    }

    // A gold member creates an inner circle and invites a member picked in the form.
    @Test
    fun goldMemberCreatesCircle() {
        signedIn("ada_sings", gold = true)
        menu("navigationMenuInnerCircles").tap("innerCirclesCreateButton").wait(1000)
        driver.type("createCircleTitle", "Night owls").type("createCircleDescription", "Late singers")
        // 2000 ms lets the server's suggestions for "cleo" arrive before one is tapped.
        driver.tap("createCircleAddMemberButton").type("circle_bottom_suggestions_input", "cleo").wait(2000)
        driver.tap("cleo_notes").tap("circle_bottom_invite").tap("createCirclePost").wait(2000)
        assertEquals("The inner circle was created.", toast())
        val circle = store.all("circles").single { it.str("title") == "Night owls" }
        assertEquals(1, circle.int("user_id"))
        // Member 3, cleo_notes, is invited to the new circle's id.
        assertTrue(store.all("invites").any { it.int("item_id") == circle.int("id") && it.int("invited_id") == 3 })
        assertTrue(InnerCirclesFragment::class.java.isInstance((driver.activity as MainActivity).foregroundFragment()))
        // The invitation's notification shows the invite popup; accepting it joins and opens that circle.
        signedIn("cleo_notes")
        menu("navigationMenuNotifications").tap("ada_sings invites you to Night owls.").wait(2000)
        assertTrue(driver.texts().toString(), driver.texts().contains("ada_sings invited you to join an inner circle"))
        driver.tap("Accept").wait(2000)
        assertTrue(store.has("ic_member", circle.int("id")!!, 3))
        assertTrue(driver.texts().toString(), driver.texts().contains("Night owls"))
    }

    // The owner invites a new member, removes a member and deletes the circle.
    @Test
    fun ownerManagesCircle() {
        signedIn("ada_sings", gold = true)
        menu("navigationMenuInnerCircles").tap("Harmony club").wait(2000)
        driver.tap("circleDetailsActionAddMember").type("circle_bottom_suggestions_input", "supp").wait(2000)
        driver.tap("support").tap("circle_bottom_invite").wait(1000)
        assertEquals("The invites were sent.", toast())
        // Member 4 is the account shown as support.
        assertTrue(store.all("invites").any { it.int("item_id") == 1 && it.int("invited_id") == 4 })
        // Back closes the invite sheet before the members list is used.
        driver.back()
        tapInRow("circleDetailsMembersRV", "cleo_notes", "userDeleteView").wait(1000)
        assertFalse(store.has("ic_member", 1, 3))
        driver.tap("circleDetailsActionDelete").tap("dialog_base_ok_button").wait(1500)
        // row returns null once the circle is deleted.
        assertNull(store.row("circles", 1))
    }

    // Rules: without gold, creating a circle or adding members shows the "go gold" dialog and nothing is sent.
    @Test
    fun nonGoldMemberIsAskedToGoGold() {
        // Signed in without gold, the default.
        signedIn("ada_sings")
        menu("navigationMenuInnerCircles").tap("innerCirclesCreateButton")
        assertTrue(driver.texts().contains("Only gold members can create inner circles. Go gold to start your own."))
        assertTrue(driver.texts().contains("Purchase"))
        driver.tap("Cancel")
        assertTrue(InnerCirclesFragment::class.java.isInstance((driver.activity as MainActivity).foregroundFragment()))
        driver.tap("Harmony club").wait(2000).tap("circleDetailsActionAddMember")
        assertTrue(driver.texts().contains("Only gold members can add members to an inner circle. Go gold to invite your friends."))
        // The suggestions sheet never opens, so its input is absent.
        assertNull(driver.find("circle_bottom_suggestions_input"))
        // Only the seeded circle remains.
        assertEquals(1, store.all("circles").size)
    }
}
