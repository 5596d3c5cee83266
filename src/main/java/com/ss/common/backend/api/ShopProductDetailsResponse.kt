/*
 * Serializable record of a user, product and quantity, each possibly null.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class ShopProductDetailsResponse(
    val user_id: Int?,
    val product_id: Int?,
    val quantity: Int?,
) : Serializable
