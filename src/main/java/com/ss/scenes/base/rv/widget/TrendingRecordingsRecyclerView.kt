/*
 * Lists trending recordings, reusing RecordingsRecyclerView with its own view model and the
 * trending endpoint.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.TrendingRecordingsViewModel

class TrendingRecordingsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecordingsRecyclerView(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<RecordingResponse>? = fragment?.run { ViewModelProviders.of(this)[TrendingRecordingsViewModel::class.java] }

    /**
     * Only page and query are sent, so sort settings have no effect on these requests, and results
     * are kept unchanged.
     */
    override fun reqFunc() = defaultReqFunc({ BackendManager.getTrendingRecordings(page, query = query) }, { it })
}
