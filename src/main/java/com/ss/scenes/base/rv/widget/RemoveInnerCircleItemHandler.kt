/*
 * Handles the response to an inner circle removal request. It takes the given item out of the
 * list, then hides the activity's progress indicator and bottom panel; the response content itself
 * is never read.
 */
package com.ss.scenes.base.rv.widget

import com.ss.activities.main.showOrHideBottomPanel
import com.ss.common.backend.api.InnerCircleResponse
import com.ss.common.backend.api.MessageResponse

internal class RemoveInnerCircleItemHandler(private val rv: _BaseRecyclerView<in InnerCircleResponse>,
                                            private val item: InnerCircleResponse,
                                            private val rvInfo: _BaseRecyclerView.RVInfo
) : (MessageResponse) -> Unit {

    override fun invoke(response: MessageResponse) {
        rv.removeItem(item)
        rvInfo.activity.showOrHideProgress(false)
        rvInfo.activity.showOrHideBottomPanel(false)
    }
}
