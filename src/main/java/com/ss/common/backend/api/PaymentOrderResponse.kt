/*
 * Holds one payment order as nullable snake_case fields, including nested properties and payment
 * details; it implements Serializable.
 */
package com.ss.common.backend.api

import java.io.Serializable
import java.util.Date

/**
 * payment is the only var, so it can be set after the order is built; Java serialization also
 * needs the nested property and payment types to be Serializable.
 */
data class PaymentOrderResponse(
    val id: String?,
    val user_id: String?,
    val recipient_id: String?,
    val type: String?,
    val payment_id: String?,
    val report: Map<String, String>?,
    val recurring: Boolean?,
    val tax: Int?,
    val fee: Int?,
    val total: Int?,
    val total_credits: Int?,
    val anonymous: Boolean?,
    val message: String?,
    val subscription_id: String?,
    val charge_id: String?,
    val processor: String?,
    val refunded_at: Date?,
    val created_at: Date?,
    val updated_at: Date?,
    val properties: PaymentOderPropertiesResponse?,
    var payment: PaymentDetailsResponse?,
) : Serializable
