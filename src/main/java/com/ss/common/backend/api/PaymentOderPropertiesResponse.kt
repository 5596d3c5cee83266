/*
 * Order properties holding an optional preformatted currency string for totals.
 */
package com.ss.common.backend.api

data class PaymentOderPropertiesResponse(
    val currency_string: String?
)
