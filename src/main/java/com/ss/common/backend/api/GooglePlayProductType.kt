/*
 * Play product kinds, each holding the lowercase type string that BillingClient product types use.
 */
package com.ss.common.backend.api

enum class GooglePlayProductType(val type: String) {
    INAPP("inapp"),
    SUBS("subs")
}
