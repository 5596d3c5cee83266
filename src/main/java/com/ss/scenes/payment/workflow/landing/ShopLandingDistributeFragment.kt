/*
 * Lists items the user holds and can give away, and shows a placeholder when the list comes back
 * empty. Two panels switch the foreground ShopFragment to the promotions or GMG category. Picking
 * an item with a quantity of at least 1 updates purchaseDetails and opens the recipient screen as
 * a nested fragment.
 */
package com.ss.scenes.payment.workflow.landing

import android.os.Bundle
import android.view.View
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.backend.api.ShopProductResponse
import com.ss.common.backend.api.ShopPurchaseDetails
import com.ss.common.extensions.alert
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.payment.ShopCategoryType
import com.ss.scenes.payment.ShopFragment
import com.ss.scenes.payment.workflow.recipient.ShopRecipientDistributeFragment

class ShopLandingDistributeFragment : _BaseShopLandingFragment() {
	override fun getLayoutRes(): Int
		= R.layout.fragment_shop_landing_distribute

	override val hasNavigationButtons: Boolean
		get() = false

	val shopDistributeNoItemsContainer: View? get() = view?.findViewById(R.id.shopDistributeNoItemsContainer)

	val shopDistributeCurrentPromotions: View? get() = view?.findViewById(R.id.shopDistributeCurrentPromotions)

	val shopDistributePurchaseGmg: View? get() = view?.findViewById(R.id.shopDistributePurchaseGmg)

	override fun initUI() {
		// The fetch listener is attached before super.initUI() so it is already in place when the
		// base setup runs.
		shopCategoryProductsRV?.also {
			it.onItemsFetchListener =
				object : _BaseRecyclerView.ItemsFetchListener {
					override fun onFetch(itemsCount: Int, fullyLoaded: Boolean) {
						// Checks the list's own items rather than itemsCount, so the placeholder
						// reflects everything loaded so far.
						shopDistributeNoItemsContainer?.showOrHide(it.items.isEmpty())
					}
				}
		}
		super.initUI()
		shopDistributeCurrentPromotions?.onClick {
			(rvInfo.activity.foregroundFragment() as? ShopFragment)?.loadNewCategory(ShopCategoryType.PROMOTIONS)
		}
		shopDistributePurchaseGmg?.visibility = View.GONE
		shopDistributePurchaseGmg?.onClick {
			(rvInfo.activity.foregroundFragment() as? ShopFragment)?.loadNewCategory(ShopCategoryType.GMG)
		}
	}

	override fun onProductSelected(item: ShopProductResponse) {
		hideKeyboard()

		// A missing details object or quantity counts as 0. For example, a quantity of 0 shows the
		// alert and stops, while 1 or more continues.
		val distributableItemsCount = item.details?.quantity ?: 0
		if (distributableItemsCount < 1) {
			alert("Sorry, you don't have these items to distribute")
			return
		}
		// Keeps the current category and payment methods and swaps in the chosen product. The same
		// object is stored here and passed to the nested screen.
		val dt = ShopPurchaseDetails(category = purchaseDetails.category, product = item, paymentMethods = purchaseDetails.paymentMethods)
		purchaseDetails = dt
		// Created reflectively through its no-argument constructor, with the details set as
		// arguments under "arg_details".
		val nestedFragment = ShopRecipientDistributeFragment::class.java.newInstance().apply {
			arguments = Bundle(1).apply {
				putSerializable("arg_details", dt)
			}
		}
		gotoNestedFragment(nestedFragment)
	}
}
