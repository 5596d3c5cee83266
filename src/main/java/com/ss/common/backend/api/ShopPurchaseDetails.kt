/*
 * Holds the choices for a shop purchase as a serializable value. Every field except category and
 * paymentMethods defaults to null, so callers can set only what they know.
 */
package com.ss.common.backend.api

import com.ss.scenes.payment.ShopCategoryType
import java.io.Serializable

data class ShopPurchaseDetails constructor(
    val category: ShopCategoryType?,
    val product: ShopProductResponse? = null,
    val optionsItems: List<ShopProductResponse?>? = null,
    val quantity: Int? = null,
    val recipient: UserResponse? = null,
    val initialRecipient: UserResponse? = null,
    val paymentType: PaymentType? = null,
    val isAnonymous: Boolean? = null,
    val message: String? = null,
    val paymentMethods: List<PaymentMethodType>?,
) : Serializable
