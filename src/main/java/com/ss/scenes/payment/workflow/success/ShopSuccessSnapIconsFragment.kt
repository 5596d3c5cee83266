/*
 * Success screen after distributing a Snapicon. After the base Next handling, its button switches
 * the enclosing ShopFragment back to the Snapicon category so another can be given, when the
 * foreground fragment is one.
 */
package com.ss.scenes.payment.workflow.success

import com.ss.R
import com.ss.common.extensions.getStringFromApp
import com.ss.scenes.payment.ShopCategoryType
import com.ss.scenes.payment.ShopFragment

class ShopSuccessSnapIconsFragment : _BaseShopSuccessFragment() {
    override fun getNextButtonText(): String = getStringFromApp(R.string.give_another_snapicon)

    override val successTitle: String?
        get() {
            return getStringFromApp(R.string.snapicon_distributed)
        }

    override fun onNextPressed() {
        super.onNextPressed()
        val parent = rvInfo.activity.foregroundFragment() as? ShopFragment ?: return
        parent.loadNewCategory(ShopCategoryType.SNAPICON)
    }
}
