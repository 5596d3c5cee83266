/*
 * Success screen after buying promotions, titled as a completed purchase. After the base Next
 * handling, its button switches the enclosing ShopFragment to the distribute category when the
 * foreground fragment is one.
 */
package com.ss.scenes.payment.workflow.success

import com.ss.R
import com.ss.common.extensions.getStringFromApp
import com.ss.scenes.payment.ShopCategoryType
import com.ss.scenes.payment.ShopFragment

class ShopSuccessPromotionsFragment : _BaseShopSuccessFragment() {
    override fun getNextButtonText(): String = getStringFromApp(R.string.distribute_items)

    override val successTitle: String?
        get() {
            return getStringFromApp(R.string.purchase_complete)
        }

    override fun onNextPressed() {
        super.onNextPressed()
        val parent = rvInfo.activity.foregroundFragment() as? ShopFragment ?: return
        parent.loadNewCategory(ShopCategoryType.DISTRIBUTE)
    }
}
