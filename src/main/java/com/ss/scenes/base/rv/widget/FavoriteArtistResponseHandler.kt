/*
 * Handles the response to an artist favorite toggle. It hides the activity's progress indicator
 * and bottom panel, then sets the favorited flag to isToFav on every listed song whose artist id
 * equals artistId, without reading the response body.
 */
package com.ss.scenes.base.rv.widget

import com.ss.activities.main.showOrHideBottomPanel
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.SongResponse

internal class FavoriteArtistResponseHandler(
        private val rvInfo: _BaseRecyclerView.RVInfo,
        private val rv: _BaseRecyclerView<in SongResponse>,
        private val artistId: Int,
        private val isToFav: Boolean
): (MessageResponse) -> Unit {

    override fun invoke(response: MessageResponse) {
        rvInfo.activity.showOrHideProgress(false)
        rvInfo.activity.showOrHideBottomPanel(false)

        rv.items.forEach {
            val song = (it as? SongResponse)
            val artist = song?.artist

            // Items that are not songs, and songs with no artist, are skipped.
            if (song != null && artist != null && artist.id == artistId) {
                artist.favorited = isToFav
            }
        }
    }
}
