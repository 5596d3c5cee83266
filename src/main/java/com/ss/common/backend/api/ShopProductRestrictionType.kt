/*
 * Sorts a product into a restriction kind. Each kind carries a predicate on the receiving user and
 * string resources for the refusal messages. getForProduct checks the recurring flag before the
 * product type, so a product matching both gets MEMBERSHIP.
 */
package com.ss.common.backend.api

import androidx.annotation.StringRes
import com.ss.R

enum class ShopProductRestrictionType(
    val canPurchaseForUser: (UserResponse?) -> Boolean = { true },
    val isProductWithRestriction: Boolean = false,
    @StringRes val purchaseForYourselfMessage: Int? = null,
    @StringRes val purchaseForOthersMessage: Int? = null
) {
    NONE,
    MEMBERSHIP(
        {
            // A missing user passes, and only has_recurring_subscription equal to false allows the
            // purchase, so null blocks it.
            it == null
                    || it.has_recurring_subscription == false
        },
        true,
        R.string.purchase_membership_for_yourself_error,
        R.string.purchase_membership_for_others_error
    ),
    COLORED_USERNAME(
        {
            // Allowed only when the user is missing or has no colors set.
            it == null
                    || it.colors == null
        },
        true,
        R.string.purchase_colored_username_for_yourself_error,
        R.string.purchase_colored_username_for_others_error
    );

    companion object {
        /**
         * A null product and any product that matches neither check give NONE, whose predicate
         * always allows the purchase.
         */
        fun getForProduct(product: ShopProductResponse?): ShopProductRestrictionType {
            if (product == null)
                return NONE

            if (!product.canPurchaseIfHaveRecurringMembership)
                return MEMBERSHIP

            if (product.productType == ShopProductType.COLORED_USERNAME)
                return COLORED_USERNAME

            return NONE
        }
    }
}
