/*
 * Tag search result pairing a type string with an optional recording.
 */
package com.ss.common.backend.api

data class TagsSearchItemResponse(
    val item_type: String,
    val item: RecordingResponse?
) : _BaseUnitResponse
