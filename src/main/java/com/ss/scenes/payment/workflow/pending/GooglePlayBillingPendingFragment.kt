/*
 * Shows a pulsing "pending" screen for a Google Play purchase that is not yet settled, reusing the
 * shop success layout with pending texts. On start it sets up the UI, asks a foreground
 * ShopFragment to refresh its pending purchases and schedules a retry in
 * GoogleBillingPendingPurchasesManager. Later, refreshPendingPurchaseStateIfNeeded receives
 * processed results as pairs of Google product id and success flag. If one matches this purchase,
 * the fragment moves to the success screen for the purchase's category or to the error screen. The
 * button leaves the pending state and opens a new ShopFragment for the same category.
 */
package com.ss.scenes.payment.workflow.pending

import android.os.Bundle
import android.widget.TextView
import com.gigamole.library.PulseView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.backend.api.PaymentType
import com.ss.common.backend.payment.GoogleBillingPendingPurchasesManager
import com.ss.scenes.payment.ShopCategoryType
import com.ss.scenes.payment.ShopFragment
import com.ss.scenes.payment.workflow.BaseShopFragment
import com.ss.scenes.payment.workflow.error.GooglePlayBillingErrorFragment
import com.ss.scenes.payment.workflow.success.ShopSuccessCreditsFragment
import com.ss.scenes.payment.workflow.success.ShopSuccessDistributeFragment
import com.ss.scenes.payment.workflow.success.ShopSuccessGmgFragment
import com.ss.scenes.payment.workflow.success.ShopSuccessMembershipFragment
import com.ss.scenes.payment.workflow.success.ShopSuccessPromotionsFragment
import com.ss.scenes.payment.workflow.success.ShopSuccessSnapIconsFragment
import com.ss.scenes.payment.workflow.success._BaseShopSuccessFragment

/**
 * Shown for pending google play purchases.
 */
class GooglePlayBillingPendingFragment : BaseShopFragment() {

    /**
     * Each view getter looks the view up on every access and is null when no view exists, so every
     * caller uses safe calls and does nothing before the layout is inflated.
     */
    val shopSuccessPulseView get() = view?.findViewById<PulseView>(R.id.shopSuccessPulseView)

    val shopSuccessTitle get() = view?.findViewById<TextView>(R.id.shopSuccessTitle)

    val shopSuccessSubTitle get() = view?.findViewById<TextView>(R.id.shopSuccessSubTitle)

    val shopSuccessButton get() = view?.findViewById<TextView>(R.id.shopSuccessButton)

    /**
     * The texts and button are set before the refresh, so the pending screen is filled in even if
     * the retry reports back at once.
     */
    override fun initContents() {
        super.initContents()
        initUI()
        refreshPendingPurchaseUI()
    }

    private fun initUI() {
        shopSuccessPulseView?.startPulse()
        shopSuccessTitle?.text = getString(R.string.shop_purchase_pending_title)
        shopSuccessSubTitle?.text = getString(R.string.shop_purchase_pending_sub_title)
        shopSuccessButton?.let { button ->
            button.text = getString(R.string.shop_purchase_pending_next_button)
            button.onClick {
                // Opens a new ShopFragment for the purchase's category, without waiting for the
                // pending result.
                rvInfo.activity.gotoFragment(ShopFragment.newInstance(purchaseDetails.category), 1)
            }
        }
    }

    /**
     * Refreshes the pending purchases UI of the shop and schedules a retry of the pending purchases.
     */
    private fun refreshPendingPurchaseUI() {
        (rvInfo.activity?.foregroundFragment() as? ShopFragment)?.refreshPendingPurchasesUi(true)

        // Schedule a check for the other pending purchases too
        GoogleBillingPendingPurchasesManager.getInstance().scheduleRetry()
    }

    /**
     * Refreshes the purchase status of the current product if it is among the processed pending purchases.
     */
    fun refreshPendingPurchaseStateIfNeeded(processedPendingPurchases: List<Pair<String, Boolean>>) {
        // An empty batch cannot contain this purchase, so it returns before reading any purchase
        // details.
        if (processedPendingPurchases.isEmpty()) {
            return
        }
        // Without a product there is no id to match, so the screen stays pending.
        val product = purchaseDetails.product ?: return
        // Auto-renewing or non-GMG purchases match on the stored id as is. GMG purchases rebuild
        // the id from the current quantity: base "x" with quantity 3 gives "x.3", and a null
        // quantity gives "x.1".
        val googleProductId = if (purchaseDetails.paymentType == PaymentType.AUTO_RENEWING
                || purchaseDetails.category != ShopCategoryType.GMG) {
            // Only GMG items have quantity attached to model based google product id
            product.google_product_id
        } else {
            // Update the model based google product id with latest quantity
            val quantity = purchaseDetails.quantity ?: 1
            product.googleProductIdWithoutQuantity + "." + quantity
        }
        // Only the first pair with a matching id counts. If no id matches, this purchase is still
        // pending and the screen stays as it is.
        processedPendingPurchases.find { it.first == googleProductId }?.let { (_, isSuccess) ->
            if (isSuccess) {
                onProductCharged()
            } else {
                onProductChargeFailed()
            }
        }
    }

    /**
     * Product charged successfully: shows the success screen of the product category.
     */
    private fun onProductCharged() {
        // The success screen gets a copy rather than this fragment's purchaseDetails object.
        val details = purchaseDetails.copy()
        // Categories not listed fall back to the membership success screen.
        val nestedFragment: _BaseShopSuccessFragment = when (details.category) {
            ShopCategoryType.DISTRIBUTE -> ShopSuccessDistributeFragment::class.java.newInstance()
            ShopCategoryType.MEMBERSHIP -> ShopSuccessMembershipFragment::class.java.newInstance()
            ShopCategoryType.SNAPICON -> ShopSuccessSnapIconsFragment::class.java.newInstance()
            ShopCategoryType.PROMOTIONS -> ShopSuccessPromotionsFragment::class.java.newInstance()
            ShopCategoryType.GMG -> ShopSuccessGmgFragment::class.java.newInstance()
            ShopCategoryType.CREDITS -> ShopSuccessCreditsFragment::class.java.newInstance()
            else -> ShopSuccessMembershipFragment::class.java.newInstance()
        }
        val bundle = Bundle(1)
        bundle.putSerializable("arg_details", details)
        nestedFragment.arguments = bundle
        gotoNestedFragment(nestedFragment, -1)
    }

    /**
     * Product charge failed: shows the error screen.
     */
    private fun onProductChargeFailed() {
        // The error screen gets no message, only the purchase details.
        val nestedFragment = GooglePlayBillingErrorFragment.newInstance(purchaseDetails, null)
        gotoNestedFragment(nestedFragment, -1)
    }

    /**
     * Reuses the success layout, which is why the view ids carry shopSuccess names.
     */
    override fun getLayoutRes() = R.layout.fragment_shop_success

    override val hasNavigationButtons: Boolean
        get() = false
}
