/*
 * Applies a song favorite toggle to the list locally. It sets the song's flag first, then either
 * refreshes the song in place or removes it.
 */
package com.ss.scenes.base.rv.widget

import com.ss.common.Pref
import com.ss.common.backend.api.SongResponse

internal class UpdateSongAfterFavToggle(private val item: SongResponse,
                               private val isToFav: Boolean,
                               private val rv: _BaseRecyclerView<in SongResponse>) : () -> Unit {
    override fun invoke() {
        item.favorited = isToFav

        if (rv is FavoriteSongsRecyclerView || rv is FavoriteItemsSwitchableRecyclerView) {
            val user = Pref.user
            // Favorites lists belonging to the logged-in user drop the song; another user's
            // favorites list, or no logged-in user, just refreshes it.
            if (user != null && rv.userId == user.id) {
                rv.removeItem(item)
            } else {
                rv.updateItem(item, item)
            }
        } else {
            rv.updateItem(item, item)
        }
    }
}
