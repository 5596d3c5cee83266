/*
 * Shows the credits landing list with its own subtitle, and lets a product purchase continue only
 * when the pending-purchases manager allows it for this category.
 */
package com.ss.scenes.payment.workflow.landing

import com.ss.R
import com.ss.common.backend.api.ShopProductResponse
import com.ss.common.backend.payment.GoogleBillingPendingPurchasesManager

class ShopLandingCreditsFragment : _BaseShopLandingFragment() {
	override fun getLayoutRes(): Int
		= R.layout.fragment_shop_landing_credits

	override val hasNavigationButtons: Boolean
		get() = false

	override fun initUI() {
		super.initUI()
		shopCategoryProductPanelSubTitle?.setText(R.string.shop_credits_subtitle_landing)
	}

	override fun onProductSelected(item: ShopProductResponse) {
		// When the check passes, the base flow runs. Otherwise the user gets the already-owned
		// error instead.
		if (GoogleBillingPendingPurchasesManager.getInstance().checkIfCanPurchase(item, category)) {
			super.onProductSelected(item)
			return
		}

		showItemAlreadyOwnedError(false)
	}
}
