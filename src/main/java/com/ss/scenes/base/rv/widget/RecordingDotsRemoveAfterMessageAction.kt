/*
 * Handles a recording action response without showing its message: it hides the activity's
 * progress indicator and bottom panel, then removes the recording from the list.
 */
package com.ss.scenes.base.rv.widget

import com.ss.activities.main.showOrHideBottomPanel
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.RecordingResponse

private class RecordingDotsRemoveAfterMessageAction(
        private val rvInfo: _BaseRecyclerView.RVInfo,
        private val rv: _BaseRecyclerView<in RecordingResponse>,
        private val item: RecordingResponse
) : (MessageResponse) -> Unit {

    /**
     * The response is not read.
     */
    override fun invoke(it: MessageResponse) {
        rvInfo.activity.showOrHideProgress(false)
        rvInfo.activity.showOrHideBottomPanel(false)
        rv.removeItem(item)
    }

}
