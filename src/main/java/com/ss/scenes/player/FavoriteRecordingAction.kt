/*
 * Wraps BackendManager.favoriteRecording as a function, handing the Int through and returning its
 * Observable without subscribing to it.
 */
package com.ss.scenes.player

import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.MessageResponse
import rx.Observable

class FavoriteRecordingAction(private val receiver: BackendManager): (Int) -> Observable<MessageResponse> {
    override fun invoke(p1: Int): Observable<MessageResponse> {
        return receiver.favoriteRecording(p1)
    }
}
