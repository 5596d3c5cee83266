/*
 * Success screen after a Gmg purchase. After the base Next handling it switches the enclosing
 * ShopFragment to the distribute category, and does nothing more if the foreground fragment is not
 * a ShopFragment.
 */
package com.ss.scenes.payment.workflow.success

import com.ss.R
import com.ss.common.extensions.getStringFromApp
import com.ss.scenes.payment.ShopCategoryType
import com.ss.scenes.payment.ShopFragment

class ShopSuccessGmgFragment : _BaseShopSuccessFragment() {

    override val successTitle get() = getStringFromApp(R.string.purchase_complete)
    override fun getNextButtonText(): String = getStringFromApp(R.string.distribute_gmg)

    override fun onNextPressed() {
        super.onNextPressed()
        val parent = rvInfo.activity.foregroundFragment() as? ShopFragment ?: return
        parent.loadNewCategory(ShopCategoryType.DISTRIBUTE)
    }
}
