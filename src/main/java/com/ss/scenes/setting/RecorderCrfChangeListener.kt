package com.ss.scenes.setting

import com.ss.common.Pref
import com.ss.common.backend.api.InfoSpinnerItem
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.recorder.base.VideoRecorderCRF

class RecorderCrfChangeListener : _BaseRecyclerView.ItemsInteractionListener<InfoSpinnerItem> {
    override fun onItemSelected(item: InfoSpinnerItem) {
        // Replaces the stored preferences with only videoRecorderCrf changed; a non-CRF item throws
        // ClassCastException.
        Pref.recorderPreferences = Pref.recorderPreferences.copy(videoRecorderCrf = item as VideoRecorderCRF)
    }
}
