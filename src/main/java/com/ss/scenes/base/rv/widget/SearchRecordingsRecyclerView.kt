/*
 * Recording list for search results that turns on the detailed UI flag and gets its data from the
 * search recordings view model.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.SearchRecordingsViewModel

class SearchRecordingsRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecordingsRecyclerView(context, attrs, defStyleAttr) {

    /**
     * This runs after the parent constructor, so every instance starts with the flag set to true
     * instead of the parent's default of false.
     */
    init {
        isDetailedUI = true
    }

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<RecordingResponse>? {
        return if (fragment != null) {
            ViewModelProviders.of(fragment).get(SearchRecordingsViewModel::class.java)
        } else null
    }
}
