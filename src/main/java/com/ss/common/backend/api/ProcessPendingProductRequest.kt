/*
 * Request body pairing a required purchase receipt with an optional currency string.
 */
package com.ss.common.backend.api

data class ProcessPendingProductRequest(
		val receipt: String,
		val currency_string: String?
)
