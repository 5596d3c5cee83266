/*
 * When an item is picked, saves it to Pref.recorderPreferences by copying the current preferences
 * with only videoRecorderPreset replaced; any non-preset item throws ClassCastException.
 */
package com.ss.scenes.setting

import com.ss.common.Pref
import com.ss.common.backend.api.InfoSpinnerItem
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.recorder.base.VideoRecorderPreset

class RecorderPresetChangeListener : _BaseRecyclerView.ItemsInteractionListener<InfoSpinnerItem> {
    override fun onItemSelected(item: InfoSpinnerItem) {
        Pref.recorderPreferences = Pref.recorderPreferences.copy(videoRecorderPreset = item as VideoRecorderPreset)
    }
}
