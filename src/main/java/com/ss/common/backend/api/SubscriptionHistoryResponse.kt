/*
 * Adds a payment status code and the nested order, recipient and user to the subscription record.
 * It works out display values from them on each read: a status enum, a cancellation flag and a
 * price string. None of these are stored, so they always match the constructor values.
 */
package com.ss.common.backend.api

import com.ss.common.extensions.convertPrice
import java.io.Serializable
import java.util.Date

@Deprecated("")
data class SubscriptionHistoryResponse(val id: String?,
                                       val user_id: Int?,
                                       val payer_id: String?,
                                       val name: String?,
                                       val type: String?,
                                       val plan_id: String?,
                                       val stripe_source: String?,
                                       val paid: Boolean?,

                                       val ends_at: Date?,
                                       val canceled_at: Date?,

                                       val created_at: Date?,
                                       val updated_at: Date?,

                                       val order_id: String?,
                                       val starts_at: Date?,
                                       val recipient_id: String?,
                                       val link: String?,

                                       val status: Int?,

                                       val order: SubscriptionPaymentOrderResponse?,
                                       val recipient: UserResponse?,
                                       val user: UserResponse?): _BaseUnitResponse, Serializable {

    /**
     * Scans the enum constants in declaration order and returns the first whose code equals
     * status; a status that no constant carries falls back to ERROR.
     */
    val statusType: PaymentStatusType
        get() = PaymentStatusType.values().firstOrNull { it.code == status } ?: PaymentStatusType.ERROR

    /**
     * Any non-null canceled_at counts as canceled, whatever ends_at or status hold.
     */
    val isCanceled: Boolean
        get() = canceled_at != null

    /**
     * In case of GMG subscription need to display 0 USD
     *
     * @return formatted total price, or 0 USD for gmg
     */
    val totalFormattedGMG: String?
        get() = if (plan_id != null && plan_id.toLowerCase().startsWith("gmg"))
            /**
             * A plan_id such as "GMG_monthly" matches case-insensitively and gives the zero price
             * plus " USD"; otherwise the order's total is used, or null when order is null.
             */
            0.0.convertPrice(true) + " USD"
        else
            order?.totalFormatted
}
