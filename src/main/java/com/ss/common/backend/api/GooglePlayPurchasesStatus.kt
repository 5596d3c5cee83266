/*
 * Mutable summary of processed purchases: pending, successful and failed flags plus a list of
 * string and boolean pairs for processed pending purchases.
 */
package com.ss.common.backend.api

data class GooglePlayPurchasesStatus(
    var hasPendingPurchases: Boolean = false,
    var hasSuccessfulPurchases: Boolean = false,
    var hasFailedPurchases: Boolean = false,
    var processedPendingPurchases: MutableList<Pair<String, Boolean>> = mutableListOf()
)
