/*
 * Holds the two values a payment history list reports through paymentPayerType; both subscription
 * lists here report PURCHASED.
 */
package com.ss.scenes.base.rv.widget.payments

enum class PaymentPayerType {
    PURCHASED,
    RECEIVED
}
