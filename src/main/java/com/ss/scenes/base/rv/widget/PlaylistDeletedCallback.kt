/*
 * Success callback for deleting a playlist: it removes the captured playlist row, then hides the
 * activity's progress indicator and bottom panel. The response is not read.
 */
package com.ss.scenes.base.rv.widget

import com.ss.activities.main.showOrHideBottomPanel
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.PlaylistResponse

private class PlaylistDeletedCallback(
        val rv: _BaseRecyclerView<PlaylistResponse>,
        val item: PlaylistResponse,
        val rvInfo: _BaseRecyclerView.RVInfo) : (MessageResponse) -> Unit {
    override fun invoke(response: MessageResponse) {
        rv.removeItem(item)
        rvInfo.activity.showOrHideProgress(false)
        rvInfo.activity.showOrHideBottomPanel(false)
    }
}
