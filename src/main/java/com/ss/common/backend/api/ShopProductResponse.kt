/*
 * Wraps a shop product as received from the backend and derives display and purchase values from
 * its raw fields. Each derived property is recomputed on every read, with nothing cached. Prices
 * are divided by 100 before formatting, the quantity string is parsed into a membership duration,
 * target is matched against ShopProductType slugs, and the trailing part of google_product_id is
 * read as a purchasable quantity.
 */
package com.ss.common.backend.api

import com.ss.common.extensions.convertPrice
import com.ss.common.extensions.countUserInfo
import java.io.Serializable
import java.util.Date

data class ShopProductResponse(
    val id: Int,
    val name: String,
    val description: String?,
    val quantity: String?,
    val photo: String?,
    val category: ShopCategoryResponse?,
    val amount: Int?,
    val amount_in_credits: Int?,
    val discounted_amount: Int?,
    val discount: Double?,
    val valid_for: String?,
    val created_at: Date?,
    val updated_at: Date?,
    val type: String?,
    val with_recurring: Boolean?,
    val target: String?,
    val google_product_id: String?,
    val details: ShopProductDetailsResponse?,
    val options: List<ShopProductResponse>?,
    val localCurrencySign: String?,
    val localAmount: Long?
) : _BaseUnitResponse, Serializable
{
    // A null amount counts as 0, and 1999 becomes 19.99 before formatting and the "$" prefix.
    val formattedPrice: String
        get() = "$" + ((amount ?: 0) / 100.0).convertPrice(true)

    val formattedPriceCredits: String
        get() = (amount_in_credits ?: 0).countUserInfo(',')

    val formattedDiscount: String
        get() = "$" + ((discount ?: 0.0) / 100.0).convertPrice(true)

    // Same value as formattedDiscount, but passes false to convertPrice.
    val formattedDiscountShort: String
        get() = "$" + ((discount ?: 0.0) / 100.0).convertPrice(false)

    // Quantity is read as a leading number followed by a duration slug letter
    val membershipDuration: MembershipDuration?
        get() {
            val q = quantity
            if (q.isNullOrBlank()) return null
            // Blank input, or input with no letter at all such as "30", yields null, so such
            // products are not memberships.
            if (q.none { it.isLetter() }) return null
            // Only leading digits count: "12m" gives 12, and "m" falls back to 0.
            val duration = q.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
            val type = q.last()
            // The last character is matched case-insensitively against the type slugs, so an
            // unknown letter keeps the duration but leaves the type null.
            return MembershipDuration(
                duration,
                if (type.isLetter()) MembershipDurationType.values().firstOrNull { it.slug == type.lowercaseChar().toString() } else null
            )
        }

    val isMembership get() = membershipDuration != null

    // Only an explicit false blocks the purchase, so null counts as allowed.
    val canPurchaseIfHaveRecurringMembership
        get() = with_recurring != false

    val productType get() = ShopProductType.values().firstOrNull { it.slug == target }

    // The last dot-separated part of the Google product id holds the quantity
    val maxQuantity: Int
        get() = google_product_id?.split('.')?.lastOrNull()?.toIntOrNull() ?: 1

    val googleProductIdWithoutQuantity: String?
        get() = google_product_id?.removeSuffix("." + maxQuantity)
}
