/*
 * Producer label whose id, name and abbreviation may each be null.
 */
package com.ss.common.backend.api

data class ProducerLabelResponse(
		val id: String?,
		val name: String?,
		val abbreviation: String?
)
