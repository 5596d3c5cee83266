/*
 * Adapts the backend's favorite-artist call into a function that takes an artist id and returns
 * the response stream.
 */
package com.ss.scenes.base.rv.widget

import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.MessageResponse
import rx.Observable

private class ArtistFavoriteRequest(private val receiver: BackendManager) : (Int) -> Observable<MessageResponse> {
    override fun invoke(id: Int) = receiver.favoriteArtist(id)
}
