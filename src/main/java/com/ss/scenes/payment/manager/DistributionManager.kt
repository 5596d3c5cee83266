/*
 * Builds the ordered list of shop entries shown to a user and handles a tap on one of them. The
 * list has optional fixed method entries at the front, then purchasable products, then an optional
 * promotional entry. A tapped product or category opens a ShopFragment, while SNAP opens a popup
 * instead.
 */
package com.ss.scenes.payment.manager

import com.ss.common.backend.api.ShopDistributionItem
import com.ss.common.backend.api.ShopDistributionItemContainer
import com.ss.common.backend.api.ShopDistributionMethod
import com.ss.common.backend.api.ShopDistributionMethodItem
import com.ss.common.backend.api.ShopDistributionProductItem
import com.ss.common.backend.api.ShopDistributionProductResponse
import com.ss.common.backend.api.ShopProductRestrictionType
import com.ss.common.backend.api.UserResponse
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.payment.ShopFragment
import com.ss.scenes.profile.dialog.ProfileDialogsManager

object DistributionManager
{
	// The output order is membership (conditional), SNAP, SNAPICONS, filtered products, then
	// PROMOTIONAL. For example, a user whose has_recurring_subscription is true gets no MEMBERSHIP
	// entry, while a null user or a null flag still gets one.
	fun provideDistributionMethods(user: UserResponse?, addPrefixMethods: Boolean, addSuffixMethods: Boolean, products: List<ShopDistributionProductResponse>?): List<ShopDistributionItem>
	{
		val methods = mutableListOf<ShopDistributionItem>()
		if (addPrefixMethods) {
			user?.has_recurring_subscription?.let {
				if (!it) {
					methods.add(ShopDistributionMethodItem(ShopDistributionMethod.MEMBERSHIP))
				}
			} ?: methods.add(ShopDistributionMethodItem(ShopDistributionMethod.MEMBERSHIP))
			methods.add(ShopDistributionMethodItem(ShopDistributionMethod.SNAP))
			methods.add(ShopDistributionMethodItem(ShopDistributionMethod.SNAPICONS))
		}
		products?.let { prods ->
			val filteredProds = prods.filter {
				val type = ShopProductRestrictionType.getForProduct(it.product)
				if (type.isProductWithRestriction) {
					type.canPurchaseForUser(user)
				} else {
					true
				}
			}
			methods.addAll(filteredProds.map { ShopDistributionProductItem(it) })
		}
		if (addSuffixMethods) {
			methods.add(ShopDistributionMethodItem(ShopDistributionMethod.PROMOTIONAL))
		}
		return methods
	}

	// A product item opens its own shop page with the user attached. Method items other than SNAP
	// open the category page given by their categoryType.
	fun performActionForItem(user: UserResponse?, item: ShopDistributionItem, rvInfo: _BaseRecyclerView.RVInfo)
	{
		if (item is ShopDistributionProductItem) {
			val fragment = ShopFragment.newInstance(ShopDistributionItemContainer(item, user))
			rvInfo.activity.gotoFragment(fragment)
		} else if (item is ShopDistributionMethodItem) {
			if (item.type == ShopDistributionMethod.SNAP) {
				// Without a foreground fragment, the SNAP tap does nothing.
				rvInfo.activity.foregroundFragment()?.childFragmentManager?.let {
					ProfileDialogsManager.showSnapUserPopup(user, it)
				}
			} else {
				val fragment = ShopFragment.newInstance(item.type.categoryType, user)
				rvInfo.activity.gotoFragment(fragment)
			}
		}
	}
}
