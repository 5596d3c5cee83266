/*
 * Wraps a ShopDistributionMethod as a list entry whose icon is the method's dark or light image,
 * chosen by the app's night mode on each read.
 */
package com.ss.common.backend.api

import android.content.Context
import com.ss.App
import com.ss.common.extensions.isAppInNightMode

class ShopDistributionMethodItem(type: ShopDistributionMethod) : ShopDistributionItem(type) {
    val icon: Int?
        get() = if (isAppInNightMode(App.activity as Context)) type.imageResDark else type.imageRes
}
