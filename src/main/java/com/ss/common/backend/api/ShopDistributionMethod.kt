/*
 * Lists the shop distribution methods, each with an optional title, description, category and
 * light and dark image.
 */
package com.ss.common.backend.api

import com.ss.R
import com.ss.scenes.payment.ShopCategoryType

/**
 * The image defaults read the category's light and dark icons, so an entry without a categoryType
 * gets null images unless it sets them itself.
 */
enum class ShopDistributionMethod(val title: String? = null,
                                         val description: String? = null,
                                         val categoryType: ShopCategoryType? = null,
                                         val imageRes: Int? = categoryType?.iconLight,
                                         val imageResDark: Int? = categoryType?.iconDark) {
    MEMBERSHIP("Sponsor Member", categoryType = ShopCategoryType.MEMBERSHIP),
    /**
     * With no categoryType, imageResDark stays null here.
     */
    SNAP("Snap a Tip", imageRes = R.drawable.ic_gold_snap),
    SNAPICONS("Snapicon", categoryType = ShopCategoryType.SNAPICON),
    PROMOTIONAL("Current Promotions", description = "Don't have any items or want to purchase more?", categoryType = ShopCategoryType.PROMOTIONS),
    DISTRIBUTABLE
}
