/*
 * Adapts the unfavoritePlaylist extension on the backend into a function that takes a playlist id
 * and returns the response stream.
 */
package com.ss.scenes.base.rv.widget

import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.unfavoritePlaylist
import rx.Observable

private class PlaylistUnfavoriteRequest(private val receiver: BackendManager) : (Int) -> Observable<MessageResponse> {
    override fun invoke(id: Int) = receiver.unfavoritePlaylist(id)
}
