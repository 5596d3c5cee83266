/*
 * Serializable image record with an id, a mutable uri, a type and creation and update timestamps.
 */
package com.ss.common.backend.api

import java.io.Serializable
import java.util.Date

data class ImageResponse(
    val id: Int,
    var uri: String?,
    var type: String? = null,
    var created_at: Date? = null,
    var updated_at: Date? = null
) : _BaseUnitResponse, Serializable
