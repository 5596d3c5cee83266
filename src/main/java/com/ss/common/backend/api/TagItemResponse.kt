/*
 * Tag item payload carrying an optional image, typed as backend image by default.
 */
package com.ss.common.backend.api

data class TagItemResponse (
    val imageResponse: ImageResponse?,
    val type:ImageType = ImageType.BACKEND_IMAGE
): _BaseUnitResponse
