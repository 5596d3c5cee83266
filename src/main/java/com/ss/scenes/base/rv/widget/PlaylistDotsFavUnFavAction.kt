/*
 * Applies a playlist favorite toggle to the list: it sets the flag, then either removes the
 * playlist from the current user's own favorites list or redraws its row anywhere else.
 */
package com.ss.scenes.base.rv.widget

import com.ss.common.Pref
import com.ss.common.backend.api.PlaylistResponse

private class PlaylistDotsFavUnFavAction(private val item: PlaylistResponse,
                                         private val isToFav: Boolean,
                                         private val rv: _BaseRecyclerView<in PlaylistResponse>)
    : () -> Unit {

    override fun invoke() {
        item.favorited = isToFav

        val rv = rv

        if (rv is FavoritePlaylistsRecyclerView ||
                rv is FavoriteItemsSwitchableRecyclerView) {
            val userId = Pref.user?.id
            val isMyContent = userId == this.rv.userId

            // On the current user's own favorites list, the row is removed whichever way isToFav
            // points.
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
