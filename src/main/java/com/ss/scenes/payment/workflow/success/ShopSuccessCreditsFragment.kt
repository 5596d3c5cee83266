/*
 * Success screen for a credits purchase, using its own layout and adding three links that switch
 * the enclosing ShopFragment to another shop category. Promotions and Snapicons are offered when
 * buyers bought for themselves, and more credits when they bought for someone else.
 */
package com.ss.scenes.payment.workflow.success

import android.view.View

import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.extensions.getStringFromApp
import com.ss.common.extensions.showOrHide
import com.ss.scenes.payment.ShopCategoryType
import com.ss.scenes.payment.ShopFragment

class ShopSuccessCreditsFragment : _BaseShopSuccessFragment() {

    override val successTitle get() = getStringFromApp(R.string.purchase_complete)

    val shopPurchasePromotions get() = view?.findViewById<View>(R.id.shopPurchasePromotions)
    val shopPurchaseSnapicons get() = view?.findViewById<View>(R.id.shopPurchaseSnapicons)
    val shopPurchaseMoreCredits get() = view?.findViewById<View>(R.id.shopPurchaseMoreCredits)

    override fun getLayoutRes(): Int = R.layout.fragment_shop_success_credits

    override fun initUI() {
        super.initUI()

        // A missing recipient counts as not a self purchase, so only the more-credits link is
        // shown.
        val isSelfPurchase = purchaseDetails.recipient?.isCurrent() ?: false

        shopPurchasePromotions?.showOrHide(isSelfPurchase)
        shopPurchasePromotions?.onClick {
            // If the foreground fragment is not a ShopFragment, the as? cast yields null and the
            // click does nothing.
            val parent = rvInfo.activity.foregroundFragment() as? ShopFragment
            parent?.loadNewCategory(ShopCategoryType.PROMOTIONS)
        }

        shopPurchaseSnapicons?.showOrHide(isSelfPurchase)
        shopPurchaseSnapicons?.onClick {
            val parent = rvInfo.activity.foregroundFragment() as? ShopFragment
            parent?.loadNewCategory(ShopCategoryType.SNAPICON)
        }

        shopPurchaseMoreCredits?.showOrHide(!isSelfPurchase)
        shopPurchaseMoreCredits?.onClick {
            val parent = rvInfo.activity.foregroundFragment() as? ShopFragment
            parent?.loadNewCategory(ShopCategoryType.CREDITS)
        }
    }
}
