package com.ss.common.backend.api

import com.android.billingclient.api.ProductDetails

/**
 * Wraps a Play product id and its optional ProductDetails, and works out display price, currency,
 * amount and subscription ids each time they are read, without caching. For subscriptions, every
 * price getter goes through selectedSubscriptionOffer, which finds the offer from the base plan
 * named inside productId, for example "premium.monthly". One-time products read
 * oneTimePurchaseOfferDetails instead. A null productDetails gives empty strings or null rather
 * than an exception.
 */
data class GooglePlayProduct(
    val productId: String,
    val type: GooglePlayProductType,
    val productDetails: ProductDetails?,
    // Whether or not productId is an actual id of a product (and maybe a base plan) and not an identifier combining productId and basePlanId
    val isTrueProductId: Boolean = false
) {
    val price: String get() {
        return if (type == GooglePlayProductType.SUBS) {
            val offer = selectedSubscriptionOffer
            // Only the first pricing phase is used; first() throws if the phase list is empty.
            val priceInfo = offer?.pricingPhases?.pricingPhaseList?.first()
            val price = priceInfo?.formattedPrice.orEmpty()
            val currency = priceInfo?.priceCurrencyCode.orEmpty()
            // The currency code is appended only when the formatted price lacks it, so "4.99" with
            // "USD" becomes "4.99 USD". When both are empty, "".contains("") is true and the
            // result is "".
            if (price.contains(currency)) price else "$price $currency"
        } else {
            val price = productDetails?.oneTimePurchaseOfferDetails?.formattedPrice.orEmpty()
            val currency = productDetails?.oneTimePurchaseOfferDetails?.priceCurrencyCode.orEmpty()
            return if (price.contains(currency)) price else "$price $currency"
        }
    }

    val currencyString: String get() {
        return if (type == GooglePlayProductType.SUBS) {
            val offer = selectedSubscriptionOffer
            val priceInfo = offer?.pricingPhases?.pricingPhaseList?.first()
            priceInfo?.priceCurrencyCode
        } else {
            productDetails?.oneTimePurchaseOfferDetails?.priceCurrencyCode
        }
            ?: ""
    }

    val amount: Long? get() {
        return if (type == GooglePlayProductType.SUBS) {
            val offer = selectedSubscriptionOffer
            val phase = offer?.pricingPhases?.pricingPhaseList?.first()
            phase?.priceAmountMicros
        } else {
            productDetails?.oneTimePurchaseOfferDetails?.priceAmountMicros
        }?.div(10_000)
    }

    val originalPrice: String get() {
        // This reads only the one-time offer, so subscriptions always get "".
        return productDetails?.oneTimePurchaseOfferDetails?.formattedPrice ?: ""
    }

    val selectedSubscriptionOffer: ProductDetails.SubscriptionOfferDetails? get() {
        if (type != GooglePlayProductType.SUBS)
            return null

        productDetails?.subscriptionOfferDetails?.forEach {
            // This is a substring test, and the first match in list order wins. A base plan
            // "month" would also match "premium.monthly".
            if (productId.contains(it.basePlanId)) {
                return it
            }
        }
        return null
    }

    val subscriptionId: String? get() {
        if (type != GooglePlayProductType.SUBS) return null
        if (isTrueProductId) {
            // productId is a real product id, not "<subscriptionId>.<basePlanId>"
            return null
        }
        // The subscription part is the text before the last dot, so "premium.monthly" gives
        // "premium". A productId with no dot gives null.
        val lastDotOrNegativeIndex = productId.lastIndexOf('.')
        if (lastDotOrNegativeIndex < 0) return null
        val basePlanId = productId.subSequence(0, lastDotOrNegativeIndex)
        return basePlanId.toString()
    }

    /**
     * Unlike subscriptionId, this ignores isTrueProductId, so "premium.monthly" always gives
     * "monthly".
     */
    val basePlanId: String? get() {
        if (type != GooglePlayProductType.SUBS) return null
        val lastDotOrNegativeIndex = productId.lastIndexOf('.')
        // A productId with no dot has no base plan and gives null.
        if (lastDotOrNegativeIndex < 0) return null
        val basePlanId = productId.subSequence(lastDotOrNegativeIndex + 1, productId.length)
        return basePlanId.toString()
    }
}
