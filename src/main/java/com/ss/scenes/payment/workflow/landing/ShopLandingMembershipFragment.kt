/*
 * Shows the membership landing screen: a trial description and button, a vertical list of fixed
 * benefits, and the product list from the base landing fragment. Each view property calls
 * findViewById on the fragment view at every access, so it is null when no view exists. A chosen
 * product reaches the base purchase flow only if the billing manager allows it and the cached user
 * has no recurring subscription.
 */
package com.ss.scenes.payment.workflow.landing

import android.view.View
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.api.MembershipBenefit
import com.ss.common.backend.api.ShopProductResponse
import com.ss.common.backend.payment.GoogleBillingPendingPurchasesManager
import com.ss.scenes.base.rv.widget.MembershipBenefitsRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView

class ShopLandingMembershipFragment : _BaseShopLandingFragment() {
    override fun getLayoutRes(): Int = R.layout.fragment_shop_landing_membership

    val shopCategoryProductsTrialDescription: TextView?
        get() = view?.findViewById(R.id.shopCategoryProductsTrialDescription)

    val shopCategoryProductsTrialButton: View?
        get() = view?.findViewById(R.id.shopCategoryProductsTrialButton)

    val shopCategoryProductsBenefitsRV: MembershipBenefitsRecyclerView?
        get() = view?.findViewById(R.id.shopCategoryProductsBenefitsRV)

    override fun initUI() {
        super.initUI()

        // Fetch callbacks from the product list are ignored on this screen.
        shopCategoryProductsRV?.onItemsFetchListener = object : _BaseRecyclerView.ItemsFetchListener {
            override fun onFetch(itemsCount: Int, fullyLoaded: Boolean) {}
        }

        shopCategoryProductsTrialDescription?.text = getText(R.string.membership_trial_description)
        shopCategoryProductsTrialButton?.onClick { }

        shopCategoryProductsBenefitsRV?.let {
            // The benefits come from a fixed local list, which is set before the list is
            // initialised and started with rvInfo.
            it.localItems = MembershipBenefit.benefitsItems
            it.initRecyclerView(Constants.VERT, heightLimit = false)
            it.start(rvInfo)
        }
    }

    override val hasNavigationButtons: Boolean = false

    /**
     * We allow only 1 autorenewable subscription at a time
     */
    override fun onProductSelected(item: ShopProductResponse) {
        // A false result here means the item counts as already owned.
        val hasActivePurchase =
                GoogleBillingPendingPurchasesManager.getInstance().checkIfCanPurchase(
                        purchase = item, category = category
                )

        // A missing user, or a null flag, counts as no recurring subscription.
        val hasRecurringSubscription = Pref.user?.has_recurring_subscription ?: false

        // Ownership is checked first, so when both checks fail only the already-owned error is
        // shown.
        if (!hasActivePurchase) {
            showItemAlreadyOwnedError(isSubscription = true)
        } else if (hasRecurringSubscription) {
            showAlreadyHasRecurringSubscriptionError()
        } else {
            super.onProductSelected(item)
        }
    }
}
