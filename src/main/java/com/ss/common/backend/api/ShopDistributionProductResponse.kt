/*
 * Shop product entry with its id, quantity and optional product details.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class ShopDistributionProductResponse(
        val product_id: String?,
        val quantity: Int?,
        val product: ShopProductResponse?
): _BaseUnitResponse, Serializable {

}
