/*
 * Success callback for deleting one of the user's recordings: it removes the row, tells the
 * foreground fragment, and hides the progress indicator and bottom panel.
 */
package com.ss.scenes.base.rv.widget

import com.ss.activities.main.showOrHideBottomPanel
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.RecordingResponse
import com.ss.scenes.base.RecordingsListenerFragment

private class MyRecordingDeletedCallback(
        val rv: _BaseRecyclerView<RecordingResponse>,
        val item: RecordingResponse,
        val rvInfo: _BaseRecyclerView.RVInfo) : (MessageResponse) -> Unit {
    override fun invoke(response: MessageResponse) {
        rv.removeItem(item)
        (rvInfo.activity.foregroundFragment() as? RecordingsListenerFragment)?.onRecordingDeleted()
        rvInfo.activity.showOrHideProgress(false)
        rvInfo.activity.showOrHideBottomPanel(false)
    }
}
