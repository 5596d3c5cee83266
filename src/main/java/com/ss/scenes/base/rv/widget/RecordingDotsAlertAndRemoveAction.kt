/*
 * Handles a recording action response by hiding the activity's progress indicator and bottom
 * panel, showing the response message in an alert, then removing the recording from the list.
 */
package com.ss.scenes.base.rv.widget

import com.ss.activities.main.showOrHideBottomPanel
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.extensions.alert

private class RecordingDotsAlertAndRemoveAction(
        private val rvInfo: _BaseRecyclerView.RVInfo,
        private val rv: _BaseRecyclerView<in RecordingResponse>,
        private val item: RecordingResponse
) : (MessageResponse) -> Unit {

    override fun invoke(it: MessageResponse) {
        rvInfo.activity.showOrHideProgress(false)
        rvInfo.activity.showOrHideBottomPanel(false)
        alert(it.message)
        rv.removeItem(item)
    }

}
