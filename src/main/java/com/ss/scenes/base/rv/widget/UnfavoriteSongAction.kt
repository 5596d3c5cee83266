/*
 * Wraps BackendManager.unfavoriteSong as a plain (Int) -> Observable function of a song id,
 * mirroring the favorite action.
 */
package com.ss.scenes.base.rv.widget

import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.MessageResponse
import rx.Observable

internal class UnfavoriteSongAction(private val backendManager: BackendManager) : (Int) -> Observable<MessageResponse> {
    override fun invoke(songId: Int): Observable<MessageResponse> = backendManager.unfavoriteSong(songId)
}
