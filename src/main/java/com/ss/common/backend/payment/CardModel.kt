/*
 * Card details for payment; expiry month and year may be null.
 */
package com.ss.common.backend.payment

data class CardModel(
    val number: String,
    val expMonth: Int?,
    val expYear: Int?,
    val cvc: String
)
