/*
 * Pairs an item with its item_type string; it is itself a unit response, so it can be another
 * wrapper's type argument.
 */
package com.ss.common.backend.api

data class BaseTagsSearchResponse<T : _BaseUnitResponse>(val item_type: String, val item: T?) :
        _BaseUnitResponse
