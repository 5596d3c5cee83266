/*
 * Adapts the favoritePlaylist extension on the backend into a function that takes a playlist id
 * and returns the response stream.
 */
package com.ss.scenes.base.rv.widget

import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.favoritePlaylist
import rx.Observable

private class PlaylistFavoriteRequest(private val receiver: BackendManager) : (Int) -> Observable<MessageResponse> {
    override fun invoke(id: Int) = receiver.favoritePlaylist(id)
}
