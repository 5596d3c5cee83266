/*
 * Holds one payment record. It has the charge fields without refunded_at, plus subscription_id and
 * the nested payer, and all are nullable.
 */
package com.ss.common.backend.api

import java.io.Serializable
import java.util.Date

data class PaymentDetailsResponse (
    val id: String?,
    val payer_id: String?,
    val order_id: String?,
    val amount: String?,
    val paid: Boolean?,
    val date_paid: Date?,
    val executed: Boolean?,
    val date_executed: Date?,
    val created_at: Date?,
    val updated_at: Date?,
    val subscription_id: String?,
    val charge_id: String?,
    val payer: PaymentPayerResponse?
): Serializable
