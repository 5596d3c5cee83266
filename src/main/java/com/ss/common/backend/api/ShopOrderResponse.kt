/*
 * Shop order record. formattedTotal treats a null total as 0 and divides by 100.0, so a total of
 * 1999 becomes "$" plus convertPrice of 19.99.
 */
package com.ss.common.backend.api

import com.ss.common.extensions.convertPrice
import java.io.Serializable
import java.util.Date

data class ShopOrderResponse(
        val id: Int,
        val user_id: Int,
        val recipient_id: Int,
        val type: String?,
        val payment_id: String?,
        val total: Int?,
        val updated_at: Date?,
        val created_at: Date?,
        val products: List<ShopProductResponse>?
): _BaseUnitResponse, Serializable {

    // total is stored in cents
    val formattedTotal: String
        get() = "$" + ((total ?: 0) / 100.0).convertPrice()
}
