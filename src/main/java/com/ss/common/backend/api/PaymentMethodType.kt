/*
 * Payment methods with slugs; order processor is compared against CREDITS.slug.
 */
package com.ss.common.backend.api

enum class PaymentMethodType(val slug: String) {
    CREDITS("credits"),
    GOOGLE_PLAY("google-play")
}
