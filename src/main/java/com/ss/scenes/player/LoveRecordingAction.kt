/*
 * Wraps BackendManager.loveRecording as a function, handing the Int through and returning its
 * Observable without subscribing to it.
 */
package com.ss.scenes.player

import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.MessageResponse
import rx.Observable

class LoveRecordingAction(private val receiver: BackendManager): (Int) -> Observable<MessageResponse> {
    override fun invoke(p1: Int): Observable<MessageResponse> {
        return receiver.loveRecording(p1)
    }
}
