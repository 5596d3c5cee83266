/*
 * Applies a recording favorite toggle to the list: it sets the flag, then either removes the
 * recording from the current user's own favorites list or redraws its row anywhere else.
 */
package com.ss.scenes.base.rv.widget

import com.ss.common.Pref
import com.ss.common.backend.api.RecordingResponse

private class RecordingFavUnFavAction(private val item: RecordingResponse,
                                      private val isToFav: Boolean,
                                      private val rv: _BaseRecyclerView<in RecordingResponse>)
    : () -> Unit {

    override fun invoke() {
        item.favorited = isToFav

        val rv = rv

        if (rv is FavoriteRecordingsRecyclerView ||
                rv is FavoriteItemsSwitchableRecyclerView) {
            val userId = Pref.user?.id
            // A match with the list's userId means the list shows the current user's own
            // favorites.
            val isMyContent = userId == this.rv.userId

            if (isMyContent) {
                this.rv.removeItem(item)
            } else {
                rv.updateItem(item, item)
            }
        } else {
            rv.updateItem(item, item)
        }

    }
}
