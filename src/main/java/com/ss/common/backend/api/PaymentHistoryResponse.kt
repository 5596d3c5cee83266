/*
 * Holds one payment history record and derives display values from it: formatted totals, a plan
 * quantity label, a payment brand and a status. Each getter recomputes on every access, and
 * statusType reads the current time, so its result can change between calls.
 */
package com.ss.common.backend.api

import com.ss.common.extensions.convertPrice
import java.io.Serializable
import java.util.Date

data class PaymentHistoryResponse(
    val payer: PaymentUserResponse?,
    val recipient: PaymentUserResponse?,
    val product: ShopProductResponse?,
    val order: PaymentOrderResponse?,
    val starts_at: Date?,
    val ends_at: Date?,
    val quantity: Int?,
    val recurring: Boolean?,
    val anonymous: Boolean?,
    val type: String?,
    val status: Int?,
    val card_brand: String?,
    val subscription: PaymentSubscriptionResponse?,
    val charge: PaymentChargeResponse?
) : _BaseUnitResponse, Serializable {
    /**
     * Uses the charge id first, then the subscription id, then the order's payment charge id.
     */
    fun getInfoId() = charge?.charge_id ?: subscription?.id ?: order?.payment?.charge_id
    val totalFormatted: String
        get() {
            val total = order?.total ?: 0
            val totalCredits = order?.total_credits ?: 0
            // The total is in hundredths, so 1999 becomes 19.99 before formatting.
            val price = total.toDouble() / 100.0
            var paymentCurrency = order?.properties?.currency_string
            // Credits orders ignore currency_string, so a total_credits of 50 shows as 50 credits.
            if (order?.processor == PaymentMethodType.CREDITS.slug) {
                paymentCurrency = "${totalCredits} credits"
            } else if (paymentCurrency.isNullOrEmpty()) {
                paymentCurrency = "${price.convertPrice(true)} USD"
            }
            return paymentCurrency ?: ""
        }
    val totalFormattedGMG: String
        get() {
            // GMG records always show a zero USD amount, whatever the order total.
            return if (isGMG) "${0.0.convertPrice(true)} USD" else totalFormatted
        }
    /**
     * Only GMG or membership records get a label, with the duration noun when it is known and a
     * plain quantity label otherwise.
     */
    val planQuantity: String?
        get() = if (isGMG || isMembership) product?.membershipDuration?.type?.let { "Number of ${it.nounPlural}: $quantity" }
            ?: "Quantity: ${quantity}" else null


    val paymentBrandType: PaymentBrandType
        get() {
            return when (order?.processor) {
                "google" -> PaymentBrandType.GOOGLE
                "stripe" -> PaymentBrandType.values().find {
                    // Card brands are compared without regard to case, and no match falls back to
                    // DEFAULT_CARD.
                    it.card_brand.toLowerCase() == card_brand?.toLowerCase()
                } ?: PaymentBrandType.DEFAULT_CARD

                "braintree" -> PaymentBrandType.PAY_PAL
                else -> PaymentBrandType.DEFAULT
            }
        }

    val statusType: PaymentStatusType
        get() {
            // The record's own status takes precedence over the subscription's status.
            val statusType = (status ?: subscription?.status)
            var status = PaymentStatusType.values().find {
                statusType != null && it.code == statusType
            }

            // Canceled codes are recomputed from the end date, so the stored code alone does not
            // decide expiry.
            if (status == PaymentStatusType.CANCELED_ACTIVE || status == PaymentStatusType.CANCELED_EXPIRED) {
                val currentDate = Date()
                // Without an end date the canceled plan is still treated as active
                val isExpired = (ends_at ?: subscription?.ends_at)?.let {
                    // An end date equal to the current time already counts as expired.
                    it <= currentDate
                } ?: false
                status =
                    if (isExpired) PaymentStatusType.CANCELED_EXPIRED else PaymentStatusType.CANCELED_ACTIVE
            }

            // Missing or unknown codes map to ERROR.
            return status ?: PaymentStatusType.ERROR
        }

    val isCanceled: Boolean
        get() {
            return subscription?.canceled_at != null
        }

    /**
     * The prefix check ignores case, and a null type gives false.
     */
    val isGMG: Boolean
        get() = type?.toLowerCase()?.startsWith("gmg") ?: false

    val isMembership: Boolean
        get() = type?.toLowerCase()?.startsWith("plan") ?: false
}
