/*
 * Sets the notify flag on the recording's owner and redraws the row; subscribing also marks the
 * owner favorited, while unsubscribing leaves that flag alone.
 */
package com.ss.scenes.base.rv.widget

import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.UserResponse

private class RecordingSubUnSubAction(private val owner: UserResponse?,
                                      private val isToSub: Boolean,
                                      private val rv: _BaseRecyclerView<in RecordingResponse>,
                                      private val item: RecordingResponse)
    : () -> Unit {

    override fun invoke() {
        // With a null owner, no flags change, but the row is still redrawn.
        owner?.notified = isToSub

        if (isToSub) {
            owner?.favorited = true
        }

        rv.updateItem(item, item)
    }
}
