/*
 * Models the outcome of Google Play billing steps as a closed set of result types, each carrying a
 * success flag and an optional message from the base class. PurchaseResult always reports success
 * and wraps the receipt and the Purchase. Acknowledge, consume and pending results take their
 * success flag from the caller. CanceledResult is always unsuccessful, and None is a successful
 * result with no message.
 */
package com.ss.common.backend.api

import com.android.billingclient.api.Purchase
import com.google.gson.Gson

sealed class GooglePlayPaymentResult(
    val success: Boolean,
    val message: String?
) {
    class PurchaseResult(
        val receipt: GooglePlayReceipt,
        val purchase: Purchase,
        val pending: Boolean,
        var googleProduct: GooglePlayProduct? = null,
        message: String?
    ) : GooglePlayPaymentResult(true, message) {

        fun convert(): String {
            // Serializes the whole receipt wrapper with a new Gson instance, not just the
            // Purchase.
            val gson = Gson()
            return gson.toJson(receipt)
        }

        fun token(): String {
            return receipt.receipt.purchaseToken.toString()
        }
    }

    class AcknowledgeResult(
        val purchase: Purchase?,
        success: Boolean,
        message: String?,
        val productName: String? = null,
        val productId: String? = null
    ) : GooglePlayPaymentResult(success, message)

    class ConsumeResult(
        val purchase: Purchase?,
        success: Boolean,
        message: String?,
        val productName: String? = null,
        val productId: String? = null
    ) : GooglePlayPaymentResult(success, message)

    class PendingResult(
        success: Boolean,
        message: String? = null,
        val productId: String? = null
    ) : GooglePlayPaymentResult(success, message)

    class CanceledResult(
        message: String?
    ) : GooglePlayPaymentResult(success = false, message = message)

    object None : GooglePlayPaymentResult(success = true, message = null)
}
