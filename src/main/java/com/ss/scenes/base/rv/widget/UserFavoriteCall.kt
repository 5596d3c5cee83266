/*
 * Binds BackendManager.favoriteUser to a receiver as a function reference that takes one Int and
 * returns the backend's Observable of a message response.
 */
package com.ss.scenes.base.rv.widget

import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.MessageResponse
import kotlin.jvm.internal.FunctionReferenceImpl
import rx.Observable

private class UserFavoriteCall(o: Any) : FunctionReferenceImpl(1, o, BackendManager::class.java,
        "favoriteUser", "favoriteUser(I)Lrx/Observable;", 0), (Int) -> Any? {

    override fun invoke(p1: Int): Observable<MessageResponse> =
            (receiver as BackendManager).favoriteUser(p1)

}
