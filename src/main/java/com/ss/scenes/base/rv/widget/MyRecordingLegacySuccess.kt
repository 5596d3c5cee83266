/*
 * Success callback that hides the activity's progress indicator and then shows the
 * appear_on_legacy_success alert; the response content is not read.
 */
package com.ss.scenes.base.rv.widget

import com.ss.R
import com.ss.common.backend.api.MessageResponse
import com.ss.common.extensions.alert

private class MyRecordingLegacySuccess(
        val rvInfo: _BaseRecyclerView.RVInfo) : (MessageResponse) -> Unit {
    override fun invoke(it: MessageResponse) {
        rvInfo.activity.showOrHideProgress(false)
        alert(R.string.appear_on_legacy_success)
    }
}
