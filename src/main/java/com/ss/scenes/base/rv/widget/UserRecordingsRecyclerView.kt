/*
 * Shows a user's recordings page by page. provideViewModel takes a UserRecordingsViewModel scoped
 * to the fragment. createAdapter renders items through RecordingsDelegateAdapter. reqFunc loads
 * pages from BackendManager.getRecordings, filtered by userId and using the current sorters and
 * query.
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
import com.ss.common.data.UserRecordingsViewModel
import com.ss.scenes.base.rv.adapters.RecordingsDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

open class UserRecordingsRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : _BaseRecyclerView<RecordingResponse>(context, attrs, defStyleAttr) {

    /**
     * A null fragment gives no view model.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<RecordingResponse>? = fragment?.let {
        ViewModelProviders.of(fragment).get(UserRecordingsViewModel::class.java)
    }

    override fun createAdapter(): _BaseAdapter<RecordingResponse> = _BaseAdapter(
            this,
            contentDelegateAdapter = RecordingsDelegateAdapter(this),
            loadingRes = if (isHorz()) R.layout.item_loading_horz_songs else R.layout.item_loading_vert
    )

    override fun reqFunc() {
        defaultReqFunc(
                { BackendManager.getRecordings(page, sorters = sorters, query = query, userId = userId) },
                { it }
        )
    }

    /**
     * A JSON sorter that orders by created_at descending, so the newest recordings come first.
     */
    override val defSorter: String get() = "{\"created_at\":\"DESC\"}"

}
