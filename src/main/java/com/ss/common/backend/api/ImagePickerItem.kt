/*
 * Pairs an optional image response with its source, defaulting to backend.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class ImagePickerItem(
    val imageResponse: ImageResponse?,
    val type: ImageType = ImageType.BACKEND_IMAGE
) : _BaseUnitResponse, Serializable
