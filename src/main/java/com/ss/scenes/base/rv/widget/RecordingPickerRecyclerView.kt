/*
 * Shows recordings in picker mode with the detailed layout, and uses no view model.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.Fragment

import com.ss.common.backend.api.RecordingResponse
import com.ss.common.data.BaseViewModel

open class RecordingPickerRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecordingsRecyclerView(context, attrs, defStyleAttr) {

    init {
        isPickerMode = true
        isDetailedUI = true
    }

    /**
     * Returns null for any fragment, so no fragment-scoped view model state is used.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<RecordingResponse>? = null

}
