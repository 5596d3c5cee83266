/*
 * Lists image sources: gallery, local, previously picked or backend.
 */
package com.ss.common.backend.api

enum class ImageType {
    GALLERY,
    LOCAL_IMAGE,
    OLD_PICKED_IMAGE,
    BACKEND_IMAGE
}
