/*
 * Maps a category's distribute value to single or multi distribution; a null or unknown value
 * gives null.
 */
package com.ss.scenes.payment

import com.ss.common.backend.api.ShopCategoryResponse

enum class ShopDistributeType(
        val slug: String
) {

    SINGLE("single"),
    MULTI("multi");

    companion object {
        fun getType(category: ShopCategoryResponse?) = values().find { it.slug == category?.distribute }
    }
}
