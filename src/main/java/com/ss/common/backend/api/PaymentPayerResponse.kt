/*
 * Holds a payer's stored payment method, with card fields and PayPal fields, all nullable.
 */
package com.ss.common.backend.api

import java.io.Serializable
import java.util.Date

/**
 * payment_method_token and paypal_email are typed Any?, so callers must cast them.
 */
data class PaymentPayerResponse(
    val id: String?,
    val user_id: Int?,
    val type: String?,
    val payment_method_token: Any?,
    val paypal_email: Any?,
    val card_brand: String?,
    val card_last_four: String?,
    val created_at: Date?,
    val updated_at: Date?,
    val link: String?,
) : Serializable
