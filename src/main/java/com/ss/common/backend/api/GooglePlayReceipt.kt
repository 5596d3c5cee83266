/*
 * Wraps a Play Billing Purchase in a receipt model tagged "android-playstore", carrying its order
 * id, purchase token, raw JSON and signature.
 */
package com.ss.common.backend.api

import com.android.billingclient.api.Purchase

data class GooglePlayReceipt(val receipt: ReceiptModel) {

    data class ReceiptModel(
        val type: String?,
        val id: String?,
        val purchaseToken: String?,
        val receipt: String?,
        val signature: String?
    )

    /**
     * Maps orderId to id and originalJson to receipt.
     */
    constructor(receipt: Purchase) : this(ReceiptModel(
        "android-playstore",
        receipt.orderId,
        receipt.purchaseToken,
        receipt.originalJson,
        receipt.signature
    ))
}
