/*
 * Wraps BackendManager.unfavoriteArtist as a plain (Int) -> Observable function of an artist id,
 * mirroring the favorite artist action.
 */
package com.ss.scenes.base.rv.widget

import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.MessageResponse
import rx.Observable

internal class UnfavoriteArtistAction(private val backendManager: BackendManager) : (Int) -> Observable<MessageResponse> {
    override fun invoke(artistId: Int): Observable<MessageResponse> = backendManager.unfavoriteArtist(artistId)
}
