/*
 * Turns the backend's list of payment method slugs into the matching PaymentMethodType values.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class ShopPaymentMethodsResponse(
    val success: Boolean?,
    val data: List<String>?
) : Serializable {

    val paymentMethods: List<PaymentMethodType>?
        get() {
            val paymentMethodsEnum: Array<PaymentMethodType> = PaymentMethodType.values()

            // Slugs with no matching slug are dropped and duplicates merge in the set; a null data
            // list returns null, so CREDITS is added only when data exists.
            return this.data?.mapNotNull { method ->
                paymentMethodsEnum.find { it.slug == method }
            }?.toMutableSet()?.apply {
                add(PaymentMethodType.CREDITS) // ALWAYS include CREDITS
            }?.toList()
        }

}
