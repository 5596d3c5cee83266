/*
 * Records a pending purchase whose product id may end in a numeric quantity.
 */
package com.ss.common.backend.api

import com.ss.scenes.payment.ShopCategoryType
import java.io.Serializable

data class GooglePendingHistoryPurchase(val productId: String, val categoryType: ShopCategoryType?, val currencyString: String?) : Serializable {
    /**
     * Reads the text after the last dot, so "coins.100" gives 100 and "coins" gives null.
     */
    val quantity: Int? get() = productId.split('.').lastOrNull()?.toIntOrNull()
    /**
     * For "coins.100", removing ".100" leaves "coins".
     */
    val productIdWithoutQuantity: String get() = productId.removeSuffix(".$quantity")
}
