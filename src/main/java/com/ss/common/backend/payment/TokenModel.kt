/*
 * Result of card or PayPal processing; its id may be null.
 */
package com.ss.common.backend.payment

data class TokenModel(
    val id: String?
)
