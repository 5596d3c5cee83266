/*
 * Shares an item by merging its share URL with the typed message into a plain-text send intent,
 * tried against two client packages in order.
 */
package com.ss.common.share

import com.ss.R
import com.ss.common.share.items.BaseShareItem

class TwitterSharingMethod<I : Shareable, T : BaseShareItem<I>> : SharingMethod<I, T>(R.id.share_icon_twitter) {

    override fun shareItem(item: T, message: String?) {
        generateShareUrlMerged(item, message) { shareMessage ->
            val shareIntent = prepareShareIntent(shareMessage)
            startShareIntent("Twitter", shareIntent, "com.twitter.android", "com.twitter.android.lite")
        }
    }

}
