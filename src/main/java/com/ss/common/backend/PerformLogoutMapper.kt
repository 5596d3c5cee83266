/*
 * Maps any logout response, null included, to the Observable returned by
 * FirebaseManager.deleteToken, ignoring the response itself.
 */
package com.ss.common.backend

import com.ss.common.backend.api.MessageResponse
import rx.Observable

private object PerformLogoutMapper : (MessageResponse?) -> Observable<out Unit> {
    override fun invoke(messageResponse: MessageResponse?): Observable<out Unit> {
        return FirebaseManager.deleteToken()
    }
}
