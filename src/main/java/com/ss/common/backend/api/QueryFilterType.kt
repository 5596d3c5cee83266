/*
 * Contract for filter options that expose a group number, a query string and an image resource.
 */
package com.ss.common.backend.api

interface QueryFilterType : _BaseUnitResponse {

	val group: Int

	val filterQuery: String

	val imageRes: Int

}
