/*
 * Adapts the backend's remove-notify-when-user-sings call into a function that takes an id and
 * returns the response stream.
 */
package com.ss.scenes.base.rv.widget

import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.MessageResponse
import rx.Observable

private class ContestParticipantRemoveNotifyRequest(private val receiver: BackendManager) : (Int) -> Observable<MessageResponse> {
    override fun invoke(id: Int) = receiver.removeNotifyWhenUserSing(id)
}
