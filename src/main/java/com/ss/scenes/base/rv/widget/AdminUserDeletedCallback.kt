/*
 * Success callback for deleting a user: it removes the captured row from the list and hides the
 * activity's progress indicator and bottom panel.
 */
package com.ss.scenes.base.rv.widget

import com.ss.activities.main.showOrHideBottomPanel
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.UserResponse

private class AdminUserDeletedCallback(val rv: _BaseRecyclerView<UserResponse>,
                                       val item: UserResponse,
                                       val rvInfo: _BaseRecyclerView.RVInfo) : (MessageResponse) -> Unit {
    override fun invoke(response: MessageResponse) {
        // The response content is never read.
        rv.removeItem(item)
        rvInfo.activity.showOrHideProgress(false)
        rvInfo.activity.showOrHideBottomPanel(false)
    }
}
