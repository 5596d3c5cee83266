/*
 * Wraps BackendManager.favoriteArtist as a plain (Int) -> Observable function of an artist id,
 * interchangeable with other actions.
 */
package com.ss.scenes.base.rv.widget

import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.MessageResponse
import rx.Observable

internal class FavoriteArtistAction(private val backendManager: BackendManager) : (Int) -> Observable<MessageResponse> {
    override fun invoke(artistId: Int): Observable<MessageResponse> = backendManager.favoriteArtist(artistId)
}
