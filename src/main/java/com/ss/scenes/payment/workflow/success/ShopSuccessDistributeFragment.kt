/*
 * Success screen after distributing an item. Its title and button text depend on whether the
 * product is a membership, and its Next button returns the enclosing ShopFragment to the
 * distribute category.
 */
package com.ss.scenes.payment.workflow.success

import com.ss.R
import com.ss.common.extensions.getStringFromApp
import com.ss.scenes.payment.ShopCategoryType
import com.ss.scenes.payment.ShopFragment

class ShopSuccessDistributeFragment : _BaseShopSuccessFragment() {
    override fun getNextButtonText(): String {
        // A null product counts as not a membership, so the item texts are used.
        return if (purchaseDetails.product?.isMembership == true) getStringFromApp(R.string.distribute_more)
        else getStringFromApp(R.string.give_another_item)
    }

    override val successTitle: String?
        get() {
            return if (purchaseDetails.product?.isMembership == true) getStringFromApp(R.string.membership_distributed)
            else getStringFromApp(R.string.item_distributed)
        }

    override fun onNextPressed() {
        super.onNextPressed()
        val parent = rvInfo.activity.foregroundFragment() as? ShopFragment ?: return
        parent.loadNewCategory(ShopCategoryType.DISTRIBUTE)
    }
}
