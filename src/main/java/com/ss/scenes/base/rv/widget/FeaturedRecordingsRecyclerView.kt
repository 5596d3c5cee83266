/*
 * Provides the featured recordings list: a FeaturedRecordingsViewModel scoped to the host
 * fragment, and the paged backend request, both given to RecordingsRecyclerView.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.FeaturedRecordingsViewModel

class FeaturedRecordingsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecordingsRecyclerView(context, attrs, defStyleAttr) {

    /**
     * Without a fragment there is no view model; for the same fragment, the same instance is
     * returned.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<RecordingResponse>? = fragment?.let { ViewModelProviders.of(it)[FeaturedRecordingsViewModel::class.java] }

    /**
     * There is no user filter, only page, fullSorters and query, read when the request runs.
     */
    override fun reqFunc() = defaultReqFunc({ BackendManager.getFeaturedRecordings(page, sorters = fullSorters, query = query) }, { it })
}
