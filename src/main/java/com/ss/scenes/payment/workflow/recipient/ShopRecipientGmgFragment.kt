/*
 * Reuses the recipient step as a quantity picker for a Gmg purchase. initUI hides the inherited
 * recipient, anonymity and description sections, fills the gift number picker with the values 1 up
 * to the product's maxQuantity and preselects the first one. Next then hands that value, with the
 * stored user, to onOrderReady.
 */
package com.ss.scenes.payment.workflow.recipient

import android.view.View
import android.widget.TextView

import com.ss.R
import com.ss.common.Pref
import com.ss.common.backend.api.SimpleInfoSpinnerItem
import com.ss.common.extensions.alert
import com.ss.common.extensions.getStringFromApp

class ShopRecipientGmgFragment : ShopRecipientFragment() {

    /**
     * Kept empty because the recipient list is hidden here and has nothing to redraw.
     */
    override fun refreshRecipientsUI() {
        // Do nothing
    }

    val shopRecipientTypesContainer get() = view?.findViewById<View>(R.id.shopRecipientTypesContainer)
    val shopRecipientTitle get() = view?.findViewById<TextView>(R.id.shopRecipientTitle)

    override fun initUI() {
        super.initUI()

        // Hide unused views
        shopRecipientTypesContainer?.visibility = View.GONE
        shopRecipientSelectionContainer?.visibility = View.GONE
        shopAnonymousTypeSelectionContainer?.visibility = View.GONE
        shopDescriptionContainer?.visibility = View.GONE

        // Show gift input
        shopGiftNumberPickerContainer?.visibility = View.VISIBLE

        // Set texts
        shopRecipientTitle?.text = getStringFromApp(R.string.choose_gmg_quantity)

        // Set up gift selection
        product?.membershipDuration?.type
        // A null maxQuantity falls back to 1. A maxQuantity of 3 gives items labelled 1, 2 and 3
        // with the same values, while 0 or less leaves the list empty and nothing selected.
        val maxDuration = product?.maxQuantity ?: 1
        val items = mutableListOf<SimpleInfoSpinnerItem<Int>>()
        (1..maxDuration).mapTo(items) { SimpleInfoSpinnerItem(it.toString(), it) }
        giftsNumbers = items
        selectedGiftsNumber = giftsNumbers?.firstOrNull()
        refreshGiftsNumberUI()
    }

    override fun onNextPressed() {
        hideKeyboard()
        prepareOrder()
    }

    private fun prepareOrder() {
        val user = Pref.user!!

        val duration = selectedGiftsNumber?.value
        if (duration == null) {
            alert("Select the GMG membership duration to purchase")
            return
        }

        onOrderReady(user, duration)
    }
}
