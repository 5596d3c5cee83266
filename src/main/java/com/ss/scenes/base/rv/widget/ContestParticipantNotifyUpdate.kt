/*
 * Applies a notify change to a contest participant's user and redraws that row in place.
 */
package com.ss.scenes.base.rv.widget

import com.ss.common.backend.api.ContestParticipantResponse
import com.ss.common.backend.api.UserResponse

private class ContestParticipantNotifyUpdate(private val user: UserResponse,
                                             private val isToSub: Boolean,
                                             private val rv: _BaseRecyclerView<ContestParticipantResponse>,
                                             private val item: ContestParticipantResponse) : () -> Unit {
    override fun invoke() {
        user.notified = isToSub
        // Subscribing also marks the user as favorited. This mirrors the favorite update, where
        // unfavoriting clears notified.
        if (isToSub) {
            user.favorited = true
        }
        rv.updateItem(item, item)
    }
}
