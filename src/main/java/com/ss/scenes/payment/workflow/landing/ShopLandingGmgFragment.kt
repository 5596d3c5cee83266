/*
 * Shows the GMG landing list plus a vertical list of fixed membership benefits. A product purchase
 * goes ahead only when the pending-purchases manager allows it for this category; otherwise the
 * already-owned error appears.
 */
package com.ss.scenes.payment.workflow.landing

import com.ss.R
import com.ss.common.Constants
import com.ss.common.backend.api.MembershipBenefit
import com.ss.common.backend.api.ShopProductResponse
import com.ss.common.backend.payment.GoogleBillingPendingPurchasesManager
import com.ss.scenes.base.rv.widget.MembershipBenefitsRecyclerView

class ShopLandingGmgFragment : _BaseShopLandingFragment() {
	override fun getLayoutRes(): Int
		= R.layout.fragment_shop_landing_gmg

	override val hasNavigationButtons: Boolean
		get() = false

	val shopCategoryProductsBenefitsRV: MembershipBenefitsRecyclerView? get() = view?.findViewById(R.id.shopCategoryProductsBenefitsRV)

	override fun initUI() {
		super.initUI()
		// The benefits list is filled from the static benefits items rather than fetched. Its
		// items are set before initRecyclerView and start, so the data is present when the list
		// starts with rvInfo.
		shopCategoryProductsBenefitsRV?.also {
			it.localItems = MembershipBenefit.gmgBenefitsItems
			it.initRecyclerView(orientation = Constants.VERT)
			it.start(rvInfo)
		}
	}

	override fun onProductSelected(item: ShopProductResponse) {
		if (GoogleBillingPendingPurchasesManager.getInstance().checkIfCanPurchase(item, category)) {
			super.onProductSelected(item)
			return
		}

		showItemAlreadyOwnedError(false)
	}
}
