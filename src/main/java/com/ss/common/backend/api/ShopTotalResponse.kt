/*
 * Carries a purchase's money totals and turns each one into display text. Each amount getter
 * counts null as zero, divides by 100 and adds a dollar sign.
 */
package com.ss.common.backend.api

import com.ss.common.extensions.convertPrice
import com.ss.common.extensions.countUserInfo
import java.io.Serializable

data class ShopTotalResponse constructor(
    val tax: Int?,
    val item: Int?,
    val fees: Int?,
    val discount: Int?,
    val total: Int?,
    val total_credits: Int?,
) : _BaseUnitResponse, Serializable {

    /**
     * For example, a tax of 1234 becomes 12.34 before convertPrice formats it.
     */
    val formattedTax: String
        get() = "$" + ((tax ?: 0) / 100.0).convertPrice()

    val formattedItem: String
        get() = "$" + ((item ?: 0) / 100.0).convertPrice()

    val formattedFees: String
        get() = "$" + ((fees ?: 0) / 100.0).convertPrice()

    val formattedDiscount: String
        get() = "$" + ((discount ?: 0) / 100.0).convertPrice()

    val formattedTotal: String
        get() = "$" + ((total ?: 0) / 100.0).convertPrice()

    /**
     * Credits are not divided by 100. The total, with null counted as zero, goes to countUserInfo
     * with a comma argument.
     */
    val formattedPriceCredits: String
        get() = (total_credits ?: 0).countUserInfo(',')

}
