/*
 * Applies a favorite change to a contest participant's user and redraws that row in place.
 */
package com.ss.scenes.base.rv.widget

import com.ss.common.backend.api.ContestParticipantResponse
import com.ss.common.backend.api.UserResponse

private class ContestParticipantFavUpdate(private val user: UserResponse,
                                          private val isToFav: Boolean,
                                          private val rv: _BaseRecyclerView<ContestParticipantResponse>,
                                          private val item: ContestParticipantResponse) : () -> Unit {
    override fun invoke() {
        user.favorited = isToFav
        // Unfavoriting also clears notified, so the row is not left subscribed to a user it no
        // longer favorites.
        if (!isToFav) {
            user.notified = false
        }
        rv.updateItem(item, item)
    }
}
