/*
 * Models one subscription payment order from the backend, with every field nullable, and builds a
 * display string for its total from either the money amount or the credit count, depending on the
 * processor.
 */
package com.ss.common.backend.api

import com.ss.common.extensions.convertPrice
import java.io.Serializable
import java.util.Date

data class SubscriptionPaymentOrderResponse(
    val id: String?,
    val user_id: Int?,
    val recipient_id: String?,
    val type: String?,
    val payment_id: String?,
    val report: Map<String, String>?,
    val recurring: Boolean?,
    var tax: Int?,
    var fee: Int?,
    var total: Int?,
    var total_credits: Int?,
    val created_at: Date?,
    val updated_at: Date?,
    var message: String?,
    var anonymous: Boolean?,
    var subscription_id: String?,
    var charge_id: String?,
    var refunded_at: Date?,
    var processor: String?,
    var products: List<ShopProductResponse>?,
    var payment: PaymentDetailsResponse?,
    var recipient: UserResponse?
) : Serializable {

    val totalFormatted: String get() {
        // The total is treated as cents, and a null total becomes 0, so 1999 becomes 19.99.
        val totalPrice: Double = (total ?: 0).toDouble() / 100
        val totalCredits = total_credits ?: 0

        // Only an exact "credits" processor shows total_credits (for example "50 credits"); any
        // other processor, including null, shows the price with " USD".
        return if (processor == "credits") {
            "$totalCredits credits"
        } else {
            totalPrice.convertPrice(true) + " USD"
        }
    }

}
