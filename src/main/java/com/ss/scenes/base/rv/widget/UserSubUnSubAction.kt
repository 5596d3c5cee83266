/*
 * Sets a user's notify flag and redraws the row; subscribing also marks the user favorited, while
 * unsubscribing keeps the favorite flag as it was.
 */
package com.ss.scenes.base.rv.widget

import com.ss.common.backend.api.UserResponse

private class UserSubUnSubAction(private val item: UserResponse,
                                 private val isToSub: Boolean,
                                 private val rv: _BaseRecyclerView<in UserResponse>)
    : () -> Unit {

    override fun invoke() {
        item.notified = isToSub

        if (isToSub) {
            item.favorited = true
        }

        rv.updateItem(item, item)
    }
}
