/*
 * Describes a shop category as received from the backend. Its type and distributeType are worked
 * out again on every read by passing this object to the matching getType lookup.
 */
package com.ss.common.backend.api

import com.ss.scenes.payment.ShopCategoryType
import com.ss.scenes.payment.ShopDistributeType
import java.io.Serializable

data class ShopCategoryResponse(
        val title: String,
        val slug: String?,
        val distribute: String?,
        val canGiveToOthers: Boolean?) : _BaseUnitResponse, Serializable {

    val type: ShopCategoryType?
        get() = ShopCategoryType.getType(this)

    val distributeType: ShopDistributeType?
        get() = ShopDistributeType.getType(this)
}
