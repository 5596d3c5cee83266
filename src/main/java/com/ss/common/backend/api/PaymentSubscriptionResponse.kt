/*
 * Holds one payment subscription record as a Serializable data class. Every field is nullable, so
 * any absent value is simply null. Only canceled_at is a var, so it alone can be reassigned after
 * construction.
 */
package com.ss.common.backend.api

import java.io.Serializable
import java.util.Date

data class PaymentSubscriptionResponse(
        val id: String?,
        val user_id: String?,
        val recipient_id: String?,
        val payer_id: String?,
        val name: String?,
        val type: String?,
        val order_id: String?,
        val plan_id: String?,
        val stripe_source: String?,
        val paid: Boolean?,
        val starts_at: Date?,
        val ends_at: Date?,
        var canceled_at: Date?,
        val created_at: Date?,
        val updated_at: Date?,
        val status: Int?
) : Serializable
