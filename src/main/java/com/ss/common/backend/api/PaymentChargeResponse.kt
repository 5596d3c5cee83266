/*
 * Holds one payment charge record from the backend. Every field is nullable, so any may be absent.
 */
package com.ss.common.backend.api

import java.io.Serializable
import java.util.Date

data class PaymentChargeResponse (
    val id: String?,
    val payer_id: String?,
    val order_id: String?,
    val amount: String?,
    val paid: Boolean?,
    val date_paid: Date?,
    val executed: Boolean?,
    val date_executed: Date?,
    val refunded_at: Date?,
    val charge_id: String?,
    val created_at: Date?,
    val updated_at: Date?
): Serializable
