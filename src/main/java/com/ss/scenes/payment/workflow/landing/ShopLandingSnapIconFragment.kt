/*
 * Adds a snap icon landing to the recipient selection screen, with the category icon, the title
 * and a subtitle. The subtitle's link switches the enclosing shop to the credits category.
 * Pressing next first resolves the recipient. It then replaces the purchase details with a copy
 * that carries that recipient, the anonymity flag and the message. Last, it opens the snap icon
 * product list as a nested fragment, with the new details as its argument.
 */
package com.ss.scenes.payment.workflow.landing

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.widget.ImageView
import android.widget.TextView
import com.ss.R
import com.ss.common.Pref
import com.ss.common.backend.api.ShopPurchaseDetails
import com.ss.common.backend.api.UserResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.appendLinkSpan
import com.ss.common.extensions.loadImg
import com.ss.scenes.payment.ShopCategoryType
import com.ss.scenes.payment.ShopFragment
import com.ss.scenes.payment.workflow.ShopProductsSnapIconsFragment
import com.ss.scenes.payment.workflow.recipient.ShopRecipientFragment
import com.ss.scenes.recorder.base.ShopRecipientType

class ShopLandingSnapIconFragment : ShopRecipientFragment() {
    override fun getLayoutRes(): Int = R.layout.fragment_shop_landing_snapicon

    val shopCategoryProductPanelIcon: ImageView?
        get() = view?.findViewById(R.id.shopCategoryProductPanelIcon)
    val shopCategoryProductPanelTitle: TextView?
        get() = view?.findViewById(R.id.shopCategoryProductPanelTitle)
    val shopCategoryProductPanelSubTitle: TextView?
        get() = view?.findViewById(R.id.shopCategoryProductPanelSubTitle)

    override fun initUI() {
        super.initUI()

        ShopCategoryType.SNAPICON.let { shopCat ->
            shopCat.icon?.let {
                shopCategoryProductPanelIcon?.loadImg(it, true)
            }

            shopCategoryProductPanelTitle?.setText(shopCat.titleLanding)
        }

        prepareSubtitleInfo()
    }

    private fun prepareSubtitleInfo() {
        val subTitle = SpannableStringBuilder()
                .append(getString(R.string.shop_snapicon_subtitle_landing))
        // On tap, the click does nothing unless the foreground fragment is a ShopFragment.
        subTitle.appendLinkSpan(text = "\nTap here to purchase", onClick = {
            val fragment = rvInfo.activity.foregroundFragment() as? ShopFragment ?: return@appendLinkSpan
            fragment.loadNewCategory(ShopCategoryType.CREDITS)
        })

        shopCategoryProductPanelSubTitle?.let {
            // Without LinkMovementMethod the link span gets no taps, and the SPANNABLE buffer type
            // keeps the spans on the text.
            it.movementMethod = LinkMovementMethod.getInstance()
            it.setText(subTitle, TextView.BufferType.SPANNABLE)
        }
    }

    override val hasNavigationButtons: Boolean = true
    override fun onNextPressed() {
        hideKeyboard()

        prepareOrder()
    }

    private fun prepareOrder() {
        // For ME, the cached user is required and `!!` throws if it is absent. Other recipient
        // types take the first selected member, or null when none is selected, which the check
        // below turns into an alert.
        val recipient: UserResponse? = if (recipientType == ShopRecipientType.ME) Pref.user!! else shopReceiverSelectedMembers?.localItems?.firstOrNull()

        if (recipient == null) {
            alert("Select the recipient for the purchase")
            return
        }

        onSnapIconsOrderReady(recipient = recipient)
    }

    private fun onSnapIconsOrderReady(recipient: UserResponse) {
        // The message text may be null when the description view is absent.
        val recipientMessage = shopRecipientSelectionDescription?.text?.toString()
        // Category and payment methods carry over from the current details. Only the recipient,
        // anonymity and message come from this screen.
        val details = ShopPurchaseDetails(category = purchaseDetails.category,
                recipient = recipient, isAnonymous = isAnonymous, message = recipientMessage,
                paymentMethods = purchaseDetails.paymentMethods)

        // The new details are stored on this fragment before navigating, so they stay available if
        // the user comes back.
        purchaseDetails = details

        val fragment = ShopProductsSnapIconsFragment::class.java.newInstance()
        // The details travel as a Serializable under the key "arg_details".
        fragment.arguments = Bundle(1).apply { putSerializable("arg_details", details) }
        gotoNestedFragment(fragment)
    }
}
