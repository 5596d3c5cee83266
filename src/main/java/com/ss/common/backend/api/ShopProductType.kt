/*
 * Product types resolved by matching slug against ShopProductResponse.target.
 */
package com.ss.common.backend.api

enum class ShopProductType(
    val slug: String,
    val hasQuantity: Boolean
) {
    COLORED_USERNAME("colors", false)
}
