/*
 * Exception that carries its message plus an optional pending purchase record.
 */
package com.ss.common.backend.api

class PaymentPendingException(
    message: String?,
    val pendingHistoryPurchase: GooglePendingHistoryPurchase?,
) : Exception(message)
