/*
 * Robolectric tests that drive the app through AppDriver against its stub server, then check both
 * the screen and the server store's rows (users, orders, subscriptions, inventory, reports). Each
 * test signs in first, then reaches a screen through the navigation-menu helpers, which chain on
 * the driver. Assertions read the store by user id: ada_sings, the default login, is read as user
 * 1, ben_harmony as 2 and cleo_notes as 3. Some tests set up server state directly with a POST
 * before they open the screen.
 */
package com.ss.jobs

import android.content.ClipboardManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import com.skydoves.colorpickerview.ColorPickerView
import com.ss.AppDriver
import com.ss.R
import com.ss.activities.AuthActivity
import com.ss.activities.main.MainActivity
import com.ss.common.Pref
import com.ss.common.extensions.convertColorToHex
import com.ss.common.layout.DetailsSwitchView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// Shop, gifts, tips, subscriptions, settings, blocking, reports, deleting the account, sharing.
@RunWith(RobolectricTestRunner::class)
class ShopSettingsJobsTest {
    private val driver = AppDriver().startServer()
    /**
     * The getter reads driver.server.store again on every access instead of keeping a reference.
     */
    private val store get() = driver.server.store

    @After
    fun stop() = driver.stop()

    private fun signIn(login: String = "ada_sings") = driver.signIn(login)

    /**
     * The cast needs MainActivity in front, so this can only be called after sign-in and with no
     * other activity on top. The 500 ms wait lets the drawer open before the tap, and the 2 s wait
     * lets the chosen screen load.
     */
    private fun menu(item: String): AppDriver {
        (driver.activity as MainActivity).openNavigationMenu()
        return driver.wait(500).tap(item).wait(2000)
    }

    private fun settings(): AppDriver = menu("navigationMenuSettings")

    /**
     * Reaches ben_harmony by tapping his name on the signed-in member's own profile, so that name
     * must be shown there.
     */
    private fun benProfile(): AppDriver = menu("navigationMenuProfile").tap("ben_harmony").wait(2000)

    /**
     * Returns null when no toast has been shown yet.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    private fun user(id: Int) = store.row("users", id)

    /**
     * Throws if the user row is gone, so use it only for members that still exist.
     */
    private fun credits(id: Int) = user(id)!!.get("credits").asInt

    // A promotion bought with credits: the server takes the credits and grants the item.
    @Test
    fun shopPromotionPaidWithCredits() {
        signIn()
        menu("navigationMenuShop").tap("Promotions").wait(2000).tap("Colored name").wait(2000)
        driver.tap("shopNextButton").wait(2000)
        assertTrue(driver.texts().containsAll(listOf("1 Colored name", "Total in credits", "300")))
        driver.tap("Purchase").wait(3000)
        assertTrue(driver.texts().contains("Purchase complete"))
        // Worked example: ada starts with 1200 credits (as the next test shows untouched), and the
        // 300-credit Colored name leaves 1200 - 300 = 900.
        assertEquals(900, credits(1))
        // Only checks that the colors field now exists, not its value.
        assertNotNull(user(1)!!.get("colors"))
    }

    // Nothing is bought without payment: Google Play finds no store, too few credits stop a purchase and a tip.
    @Test
    fun noPurchaseWithoutStoreOrCredits() {
        signIn("cleo_notes")
        // Yearly needs store billing, which the test device lacks, so an error dialog is expected
        // instead of a purchase.
        menu("navigationMenuShop").tap("Yearly").wait(3000)
        assertTrue(driver.texts().contains("Billing service unavailable on device."))
        driver.tap("OK").wait(1000)
        assertTrue(driver.texts().contains("Go gold"))
        // cleo_notes holds 80 credits, which is fewer than the 300 the promotion costs.
        driver.tap("Promotions").wait(2000).tap("Colored name").wait(2000).tap("shopNextButton").wait(2000).tap("Purchase").wait(2000)
        assertTrue(driver.texts().contains("Oh oh! You don't have enough credits!"))
        // Two backs leave the shop screens so the navigation menu can be opened again.
        driver.back().back()
        menu("navigationMenuProfile").tap("ada_sings").wait(2000)
        driver.tap("userSnapButton").wait(1000)
        (driver.find("dialog_snap_amount") as Spinner).setSelection(5)
        driver.tap("dialog_snap_send_button").wait(2000)
        assertTrue(driver.texts().contains("Oh oh! You don't have enough credits!"))
        // All four checks show that nothing moved: cleo still has 80, ada still has 1200, no order
        // was written, and gold is unset; gold may be absent, which is read as false.
        assertEquals(80, credits(3))
        assertEquals(1200, credits(1))
        assertTrue(store.all("orders").isEmpty())
        assertFalse(user(3)!!.get("gold")?.asBoolean ?: false)
    }

    // A gift from a member's profile: an owned gold pass goes to that member.
    @Test
    fun giftFromMemberProfile() {
        signIn()
        benProfile().tap("More").wait(1000).tap("user_bottom_send_gift").wait(2000)
        driver.tap("Gold gift pass, 7 days").wait(3000)
        assertTrue(driver.texts().contains("ben_harmony"))
        driver.tap("shopNextButton").wait(3000)
        assertTrue(driver.texts().contains("Membership distributed"))
        assertTrue(user(2)!!.get("gold").asBoolean)
        // After the gift exactly one inventory row remains, and its quantity is 1.
        assertEquals(1, store.all("inventory").single().get("quantity").asInt)
    }

    // A tip from a member's profile moves credits to that member.
    @Test
    fun tipMemberCredits() {
        signIn()
        benProfile().tap("userSnapButton").wait(1000)
        (driver.find("dialog_snap_amount") as Spinner).setSelection(4)
        driver.tap("dialog_snap_send_button").wait(2000)
        assertTrue(driver.texts().contains("You've snapped ben_harmony a Tip!"))
        // Worked example: ada falls from 1200 to 1150, so the tip took 50 credits, and ben ends at
        // 350.
        assertEquals(1150, credits(1))
        assertEquals(350, credits(2))
    }

    // A renewing membership shows under Subscriptions and is cancelled there.
    @Test
    fun subscriptionListedAndCancelled() {
        signIn()
        // The charge is posted straight to the server with the session token, paid in credits with
        // recurring=true, so a renewing subscription exists before Settings is opened.
        driver.post("shop/orders/charge", "product_id=1&quantity=1&recurring=true&processor=credits&token=token", Pref.token)
        settings().tap("settingsSubscriptions").wait(3000)
        assertTrue(driver.texts().containsAll(listOf("Gold, 1 month", "Active", "500 credits")))
        driver.tap("Gold, 1 month").wait(3000)
        assertTrue(driver.texts().containsAll(listOf("Successful payment", "Cancel subscription")))
        driver.tap("subscriptionCancelButton").wait(2000)
        // Exactly one subscription row exists, and cancelling stamps canceled_at on it.
        assertNotNull(store.all("subscriptions").single().get("canceled_at"))
        assertTrue(driver.texts().contains("Gold memberships"))
    }

    // A changed switch is saved to the server; autoplay asks a member without gold to go gold; the privacy policy opens.
    @Test
    fun settingsSavedAndGoldChecked() {
        signIn()
        settings()
        assertTrue(driver.texts().contains("Version 1.0"))
        // Tapping the Family filter row flips its switch, and the save button sends the settings
        // to the server.
        driver.tap("Family filter").wait(1000).tap("saveSettingsPost").wait(2000)
        assertEquals("Saved Successfully!", toast())
        assertTrue(user(1)!!.getAsJsonObject("settings").get("filter_offensive").asBoolean)
        driver.tap("settingsPrivacyPolicy").wait(1000)
        assertTrue(driver.texts().any { it.startsWith("Privacy policy") })
        driver.tap("dialog_base_ok_button")
        // Autoplay is refused for a member without gold, and the local preference stays off even
        // after Purchase is tapped.
        driver.tap("Autoplay").wait(1000)
        assertTrue(driver.texts().contains("Autoplay is for gold members."))
        driver.tap("Purchase").wait(3000)
        assertTrue(driver.texts().contains("Go gold"))
        assertFalse(Pref.autoPlayEnabled)
    }

    // A switch laid out as disabled ignores taps on its row and shows its disabled twin.
    @Test
    fun switchLaidOutAsDisabledIgnoresTaps() {
        // The attribute set is built in code instead of inflated from a layout, and the signed-in
        // activity serves as the Context.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.elementEnabled, "false").build()
        val switch = DetailsSwitchView(signIn().activity, attrs)
        // The click goes straight to the row container, the same target a tap on the row would
        // hit.
        switch.findViewById<View>(R.id.details_switch_container).performClick()
        assertFalse(switch.isChecked)
        assertEquals(View.VISIBLE, switch.findViewById<View>(R.id.details_switch_button_disabled).visibility)
    }

    // A wrong current password is refused; the right one changes the password on the server.
    @Test
    fun changePassword() {
        signIn()
        settings().tap("settingsChangePassword")
        // The new password and its confirmation match, so only the wrong current password can
        // cause the refusal.
        driver.type("settingsCurrentPasswordInput", "not-it-1").type("settingsNewPasswordInput", "newsecret1")
            .type("settingsPasswordConfirmationInput", "newsecret1").tap("settingsSaveButton").wait(2000)
        assertEquals("The current password is wrong", toast())
        // The store keeps the password as plain text, so it can be compared directly.
        assertEquals("secret123", user(1)!!.get("password").asString)
        // Only the current password is retyped; the new password and confirmation keep what was
        // typed on the first attempt.
        driver.type("settingsCurrentPasswordInput", "secret123").tap("settingsSaveButton").wait(2000)
        assertEquals("newsecret1", user(1)!!.get("password").asString)
        assertTrue(driver.texts().contains("Delete account"))
    }

    // An email taken by another member is refused; a new one is stored on the server.
    @Test
    fun changeEmail() {
        signIn()
        settings().tap("settingsChangeEmail")
        assertTrue(driver.texts().contains("ada@example.com"))
        driver.type("settingsNewEmailInput", "ben@example.com").tap("settingsSaveButton").wait(2000)
        assertEquals("ada@example.com", user(1)!!.get("email").asString)
        assertEquals("The email has already been taken.", toast())
        driver.type("settingsNewEmailInput", "ada.new@example.com").tap("settingsSaveButton").wait(2000)
        assertEquals("ada.new@example.com", user(1)!!.get("email").asString)
        // Success also updates the locally stored email, not just the server row.
        assertEquals("ada.new@example.com", Pref.email)
    }

    // A colour picked for a singer part is shown and kept after Save.
    @Test
    fun lyricsColours() {
        signIn()
        settings().tap("settingsLyrics")
        // The colour is kept from before so the test can show that the pick changed it.
        val before = Pref.lyricsColorsUpdated.maleColor.colorInt
        driver.tap("lyricsSettingMaleContainer").wait(1000)
        // Searches the dialog's views level by level: each step lists the children of every
        // ViewGroup on the previous level, ifEmpty(null) ends the sequence when a level has none,
        // and flatten yields views in breadth-first order until the first ColorPickerView.
        val picker = ShadowDialog.getLatestDialog().window!!.decorView.let { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null } }
                .flatten().first { it is ColorPickerView }
        }
        // A down followed by an up at 30% of the width and 60% of the height makes a tap inside
        // the picker's bounds.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, picker.width * 0.3f, picker.height * 0.6f, 0))
        driver.tap("OK").wait(500)
        val shown = (driver.find("lyricsSettingMaleValue") as TextView).text.toString()
        assertNotEquals(convertColorToHex(before), shown)
        // The view named lyricsSettingReset is expected to confirm with "Changes saved" and to
        // keep the colour that was shown in the preferences.
        driver.tap("lyricsSettingReset").wait(500)
        assertEquals("Changes saved", toast())
        assertEquals(shown, convertColorToHex(Pref.lyricsColorsUpdated.maleColor.colorInt))
    }

    // A member blocked from the profile is listed under Blocked members and unblocked there.
    @Test
    fun blockAndUnblockMember() {
        signIn()
        benProfile().tap("More").wait(1000).tap("user_bottom_block_member").wait(1000).tap("Block").wait(2000)
        assertTrue(driver.texts().contains("You have blocked ben_harmony"))
        // Ada (1) blocking ben (2) is stored on the server.
        assertTrue(store.blocked(1, 2))
        // OK closes the confirmation, and back leaves ben's profile so the menu can be reached.
        driver.tap("OK").wait(500).back()
        settings().tap("settingsBlockedMembers").wait(2000)
        assertTrue(driver.texts().contains("ben_harmony"))
        driver.tap("userUnBlockView").wait(1000)
        driver.tap("block_user_ok_button").wait(2000)
        assertFalse(store.blocked(1, 2))
    }

    // A member reported from the profile: the report reaches the server.
    @Test
    fun reportMember() {
        signIn()
        benProfile().tap("More").wait(1000).tap("user_bottom_report_member").wait(2000)
        driver.tap("Harassment").type("reportMessageView", "Rude comments").tap("reportSendButton").wait(2000)
        assertTrue(driver.texts().contains("Thank you, the report was sent."))
        val report = store.all("reports").single()
        // Every report field is read as a string, so item_id is expected as "2", ben's id.
        assertEquals(listOf("users", "2", "harassment", "Rude comments"), listOf("branch", "item_id", "reason", "message").map { report.get(it).asString })
    }

    // The account is deleted on the server after two confirmations; the app returns to sign-in.
    @Test
    fun deleteAccount() {
        signIn()
        // Both confirmation buttons are tapped in order; the wait covers the deletion call and the
        // switch back to AuthActivity.
        settings().tap("deleteUserButton").tap("delete_account_confirm_first_button").tap("delete_account_confirm_second_button").wait(3000)
        assertEquals(AuthActivity::class.java, driver.activity.javaClass)
        assertTrue(driver.texts().contains("Your account has been deleted."))
        assertNull(user(1))
    }

    // A member with a renewing subscription is told to cancel it first; the account stays.
    @Test
    fun deleteAccountKeptWithActiveSubscription() {
        signIn()
        // This is the same renewing charge as in the subscription test, which makes the deletion
        // refuse.
        driver.post("shop/orders/charge", "product_id=1&quantity=1&recurring=true&processor=credits&token=token", Pref.token)
        settings().tap("deleteUserButton").tap("delete_account_confirm_first_button").tap("delete_account_confirm_second_button").wait(3000)
        assertTrue(driver.texts().any { it.startsWith("You currently have an active recurring subscription") })
        assertEquals(MainActivity::class.java, driver.activity.javaClass)
        assertNotNull(user(1))
    }

    // A recording's dots menu shares it and copies its link.
    @Test
    fun shareAndCopyRecordingLink() {
        signIn()
        // The first dots icon on ada's profile belongs to her recording "Two Roads Home".
        menu("navigationMenuProfile").tap("dotsIconView").wait(1000).tap("Share").wait(1000)
        assertTrue(driver.texts().containsAll(listOf("Share recording", "Two Roads Home", "Share on Twitter")))
        driver.tap("sharePanelClose").tap("dotsIconView").wait(1000).tap("Copy link").wait(500)
        // If the clipboard is empty, toString of null gives "null", so the assertion below fails
        // with a readable mismatch.
        val clip = driver.app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text.toString()
        // The copied link is the server's base URL followed by /play/ and the recording id, 2.
        assertEquals("${driver.server.baseUrl}/play/2", clip)
        assertEquals("Link copied", toast())
    }
}
