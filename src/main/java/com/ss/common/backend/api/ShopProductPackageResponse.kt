/*
 * Serializable product package from the backend, carrying its category, timestamps and button
 * text, plus a dollar price string.
 */
package com.ss.common.backend.api

import com.ss.common.extensions.convertPrice
import java.io.Serializable
import java.util.Date

data class ShopProductPackageResponse(
    val id: Int,
    val name: String?,
    val description: String?,
    val quantity: String?,
    val photo: String?,
    val category: ShopCategoryResponse?,
    val amount: Int?,
    val discount: String?,
    val valid_for: String?,
    val created_at: Date?,
    val updated_at: Date?,
    val type: String?,
    val button_text: String?,
) : _BaseUnitResponse,
    Serializable {

    /**
     * amount counts hundredths, so 1999 becomes 19.99 before convertPrice and then gets a "$"
     * prefix; a null amount is formatted as 0.
     */
    val formattedPrice: String
        get() = "\$${((amount ?: 0) / 100.0).convertPrice(false)}"

}
