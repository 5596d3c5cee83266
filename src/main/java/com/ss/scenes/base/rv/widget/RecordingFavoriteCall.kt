/*
 * Binds BackendManager.favoriteRecording to a receiver as a one-argument function reference, so
 * callers can pass it wherever an (Int) -> Any? is expected.
 */
package com.ss.scenes.base.rv.widget

import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.MessageResponse
import kotlin.jvm.internal.FunctionReferenceImpl
import rx.Observable

private class RecordingFavoriteCall(o: Any) : FunctionReferenceImpl(1, o, BackendManager::class.java,
        "favoriteRecording", "favoriteRecording(I)Lrx/Observable;", 0), (Int) -> Any? {

    override fun invoke(p1: Int): Observable<MessageResponse> =
            (receiver as BackendManager).favoriteRecording(p1)

}
