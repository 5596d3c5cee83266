/*
 * Pairs an item_type string with a non-null RecordingResponse, typed as a _BaseUnitResponse.
 */
package com.ss.common.backend.api

data class PlaylistItemResponse(
		val item_type: String,
		val item: RecordingResponse
) : _BaseUnitResponse
