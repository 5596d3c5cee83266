/*
 * Enumerates the two payment options. Each pairs a display title and its feature lines with an
 * isRecurring flag.
 */
package com.ss.common.backend.api

/**
 * Implementing _BaseUnitResponse lets either constant be passed wherever that type is expected.
 */
enum class PaymentType(val title: String, val features: List<String>, val isRecurring: Boolean) : _BaseUnitResponse {
    /**
     * Only this constant sets isRecurring to true.
     */
    AUTO_RENEWING(
            "Auto-Renewing Subscription",
            listOf("Automatic payments, never worry about losing Gold, cancel at any time"),
            true
    ),
    ONE_TIME(
            "One-Time Payment",
            listOf("Does not automatically renew, pay only when you want to"),
            false
    )
}
