/*
 * Holds one subscription record from the backend. Every field is nullable, so missing values stay
 * null instead of failing construction, and as a Serializable data class it can be passed whole
 * and compared by value.
 */
package com.ss.common.backend.api

import java.io.Serializable
import java.util.Date

/**
 * The five Date fields come in already parsed; equals, hashCode and copy cover all sixteen fields.
 */
data class SubscriptionDetailsResponse(val id: String?,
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
                                       val link: String?): Serializable
