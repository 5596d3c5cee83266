/*
 * Promotions landing screen: base landing behaviour with its own layout and no navigation buttons.
 */
package com.ss.scenes.payment.workflow.landing

import com.ss.R

class ShopLandingPromotionsFragment : _BaseShopLandingFragment() {
    override val hasNavigationButtons: Boolean = false
    override fun getLayoutRes(): Int = R.layout.fragment_shop_landing_promotions
}
