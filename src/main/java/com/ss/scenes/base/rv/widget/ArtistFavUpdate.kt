/*
 * Applies a favorite change to an artist, then removes or redraws the artist's row depending on
 * which list shows it.
 */
package com.ss.scenes.base.rv.widget

import com.ss.common.Pref
import com.ss.common.backend.api.ArtistResponse

private class ArtistFavUpdate(private val item: ArtistResponse,
                              private val isToFav: Boolean,
                              private val rv: _BaseRecyclerView<ArtistResponse>) : () -> Unit {
    override fun invoke() {
        item.favorited = isToFav

        if (rv is FavoriteArtistsRecyclerView || (rv as Any) is FavoriteItemsSwitchableRecyclerView) {
            val currUserId = Pref.user?.id
            // Only the signed-in user's own favorites list loses the row. Another user's list, or
            // no signed-in user, just redraws it.
            if (currUserId != null && rv.userId == currUserId) {
                rv.removeItem(item)
            }
            else {
                rv.updateItem(item, item)
            }
        }
        else rv.updateItem(item, item)
    }
}
