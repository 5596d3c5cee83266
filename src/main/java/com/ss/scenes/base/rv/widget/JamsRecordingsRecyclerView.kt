/*
 * Reuses the recordings list but fills it from the jams request, with its own view model and a
 * newest-first default sort. The adapter and rendering come from RecordingsRecyclerView.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.JamsRecordingsViewModel

class JamsRecordingsRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RecordingsRecyclerView(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<RecordingResponse>? {
        // A null fragment yields a null view model.
        return fragment?.let { ViewModelProviders.of(it).get(JamsRecordingsViewModel::class.java) }
    }

    override fun reqFunc() {
        defaultReqFunc({
            // Page, sorters and query come from the base list state, so each call asks for the
            // current page with the active sort and filter.
            BackendManager.getJams(page, sorters = sorters, query = query)
        }, {
            it
        })
    }

    override val defSorter get() = """{"created_at":"DESC"}"""

}
