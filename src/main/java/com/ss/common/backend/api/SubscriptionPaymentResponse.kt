/*
 * Models one subscription payment with its paid and executed flags and dates, and can nest the
 * order it belongs to, which is also Serializable, so the two serialize together.
 */
package com.ss.common.backend.api

import java.io.Serializable
import java.util.Date

data class SubscriptionPaymentResponse(
    val id: String?,
    val payer_id: String?,
    val order_id: Int?,
    val amount: String?,
    val paid: Boolean?,
    val date_paid: Date?,
    val executed: Boolean?,
    val date_executed: Date?,
    val created_at: Date?,
    val updated_at: Date?,
    val subscription_id: String?,
    val charge_id: String?,
    val order: SubscriptionPaymentOrderResponse?
) : _BaseUnitResponse, Serializable
