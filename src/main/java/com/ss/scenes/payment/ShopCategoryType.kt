/*
 * Lists the shop categories and maps each backend slug to its string and drawable resources. These
 * cover the category list, the landing page, the recipient text and the confirm dialog, plus a
 * grid column count. getType picks the constant whose slug matches a category response. icon picks
 * the dark or light drawable from the current night mode each time it is read.
 */
package com.ss.scenes.payment

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import com.ss.App
import com.ss.R
import com.ss.common.backend.api.ShopCategoryResponse
import com.ss.common.extensions.isAppInNightMode

enum class ShopCategoryType(
        val slug: String,
        @StringRes val title: Int,
        @StringRes val subTitle: Int? = null,
        @DrawableRes val iconLight: Int,
        @DrawableRes val iconDark: Int = iconLight,
        @StringRes val titleLanding: Int,
        @StringRes val subTitleLanding: Int? = null,
        @StringRes val buttonText: Int? = null,
        @StringRes val recipientDescription: Int? = null,
        @StringRes val confirmTitle: Int = R.string.shop_membership_confirm,
        val columnCount: Int = 1
) {

    DISTRIBUTE("distribute", R.string.shop_distribute, iconLight = R.drawable.ic_purchase_promotions, iconDark = R.drawable.ic_purchase_promotions_dark, titleLanding = R.string.distribute_your_gifts, subTitleLanding = R.string.shop_distribute_subtitle_landing, columnCount = 1),
    /**
     * The positional arguments fill slug, title, subTitle, iconLight, iconDark, titleLanding and
     * subTitleLanding in that order.
     */
    MEMBERSHIP("plan", R.string.shop_membership, R.string.shop_membership_subtitle, R.drawable.ic_purchase_goldmembership, R.drawable.ic_purchase_goldmembership_dark, R.string.shop_membership_title_landing, R.string.shop_membership_subtitle_landing, recipientDescription = R.string.shop_membership_recipient),
    PROMOTIONS("promotion", R.string.shop_promotions, R.string.shop_promotions_subtitle, R.drawable.ic_purchase_promotions, R.drawable.ic_purchase_promotions_dark, R.string.shop_promotions_title_landing, R.string.shop_promotions_subtitle_landing, recipientDescription = R.string.shop_promotions_recipient),
    GMG("GMG", R.string.shop_gmg, iconLight = R.drawable.ic_purchase_gmg, iconDark = R.drawable.ic_purchase_gmg_dark, titleLanding = R.string.shop_gmg_title_landing, subTitleLanding = R.string.shop_gmg_subtitle_landing),
    CREDITS("credits", R.string.shop_credits, R.string.shop_credits_subtitle, R.drawable.ic_gold_snap, titleLanding = R.string.shop_credits_title_landing, subTitleLanding = R.string.shop_credits_subtitle_landing, recipientDescription = R.string.shop_credits_recipient),
    SNAPICON("snapicon", R.string.shop_snapicon, R.string.shop_snapicon_title, R.drawable.ic_purchase_snapicons, titleLanding = R.string.shop_snapicon_title_landing, subTitleLanding = R.string.shop_snapicon_subtitle_landing, recipientDescription = R.string.shop_snapicon_recipient),
    /**
     * MERCHANDISE is the only category laid out in two columns; all others use the default of 1.
     */
    MERCHANDISE("merchandise", R.string.shop_merchandise, R.string.shop_merchandise_title, R.drawable.ic_purchase_merchandise, R.drawable.ic_purchase_merchandise_new, R.string.shop_merchandise_title_landing, R.string.shop_merchandise_subtitle_landing, columnCount = 2);

    val icon: Int? get() = if (isAppInNightMode(App.activity)) iconDark else iconLight

    companion object {
        /**
         * The match is exact and case-sensitive, so the backend must send "GMG" in capitals. A
         * null category or an unknown slug gives null.
         */
        fun getType(category: ShopCategoryResponse?) = values().find { it.slug == category?.slug }
    }
}
