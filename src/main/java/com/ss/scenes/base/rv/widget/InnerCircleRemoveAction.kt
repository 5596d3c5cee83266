/*
 * Handles an inner-circle removal response by dropping the entry from the list, then hiding the
 * activity's progress indicator and bottom panel.
 */
package com.ss.scenes.base.rv.widget

import com.ss.activities.main.showOrHideBottomPanel
import com.ss.common.backend.api.InnerCircleResponse
import com.ss.common.backend.api.MessageResponse

private class InnerCircleRemoveAction(
        private val rv: _BaseRecyclerView<in InnerCircleResponse>,
        private val item: InnerCircleResponse,
        private val rvInfo: _BaseRecyclerView.RVInfo
) : (MessageResponse) -> Unit {

    /**
     * The response's message is never read.
     */
    override fun invoke(it: MessageResponse) {
        rv.removeItem(item)
        rvInfo.activity.showOrHideProgress(false)
        rvInfo.activity.showOrHideBottomPanel(false)
    }

}
