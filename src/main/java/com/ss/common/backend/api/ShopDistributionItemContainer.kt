/*
 * Pairs a distributable product entry with an optional UserResponse.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class ShopDistributionItemContainer(val item: ShopDistributionProductItem,
                                         val user: UserResponse?) : Serializable
