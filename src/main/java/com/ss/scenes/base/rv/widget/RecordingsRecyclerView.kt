/*
 * Lists recordings page by page. It wraps the recordings delegate adapter in a base adapter, gets
 * its view model from the given fragment, and for each request asks the backend for either the
 * current user's recordings or the general list, passing the current page, sorters and query.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.RecordingsViewModel
import com.ss.scenes.base.rv.adapters.RecordingsDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter
import com.ss.scenes.base.rv.adapters._BaseDelegateAdapter

open class RecordingsRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : _BaseRecyclerView<RecordingResponse>(context, attrs, defStyleAttr) {

    var isDetailedUI: Boolean = false

    /**
     * When true, reqFunc fetches the current user's recordings and does not send userId.
     */
    var isMyRecordings: Boolean = false

    override fun createAdapter(): _BaseAdapter<RecordingResponse> {
        return _BaseAdapter(this, RecordingsDelegateAdapter(this) as _BaseDelegateAdapter<RecordingResponse>,
            (if (isHorz()) R.layout.item_loading_horz_songs else null) ?: R.layout.item_loading_vert)
    }

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<RecordingResponse>? {
        return if (fragment != null) {
            ViewModelProviders.of(fragment).get(RecordingsViewModel::class.java)
        } else null
    }

    override fun reqFunc() {
        defaultReqFunc({
            if (isMyRecordings) BackendManager.getMyRecordings(page, sorters = sorters, query = query)
            else BackendManager.getRecordings(page, sorters = sorters, query = query, userId = userId)
        }, { data ->
            data
        })
    }

    /**
     * Default ordering is newest first by created_at.
     */
    override val defSorter: String? get() {
        return "{\"created_at\":\"DESC\"}"
    }
}
