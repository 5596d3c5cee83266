/*
 * Shows a paged list of RecordingResponse items. provideViewModel ties the list to a
 * fragment-scoped DuetsViewModel, createAdapter picks a loading row that fits the orientation, and
 * reqFunc fetches each page from BackendManager.getDuets. Results are passed on unchanged, and
 * defSorter supplies newest-first ordering by created_at.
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
import com.ss.common.data.DuetsViewModel
import com.ss.scenes.base.rv.adapters.DuetsDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

open class DuetsRecyclerView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : _BaseRecyclerView<RecordingResponse>(context, attrs, defStyleAttr) {
    var isToSing: Boolean = false
    var isMyRecordings: Boolean = false
    var isDetailedUI: Boolean = false

    /**
     * Returns null when there is no fragment; otherwise the same DuetsViewModel instance is reused
     * for that fragment across calls.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<RecordingResponse>? = fragment?.run {
        ViewModelProviders.of(this).get(DuetsViewModel::class.java)
    }

    /**
     * A horizontal list gets item_loading_horz_songs as its loading row; any other orientation
     * gets item_loading_vert.
     */
    override fun createAdapter(): _BaseAdapter<RecordingResponse> = _BaseAdapter(
            this,
            contentDelegateAdapter = DuetsDelegateAdapter(this),
            loadingRes = if (isHorz()) R.layout.item_loading_horz_songs else R.layout.item_loading_vert
    )

    /**
     * Unlike the sibling lists, this request sends fullSorters rather than sorters.
     */
    override fun reqFunc() = defaultReqFunc(
            requestAction = { BackendManager.getDuets(page, sorters = fullSorters, query = query, userId = userId) },
            processAction = { body -> body }
    )

    override val defSorter: String? get() = """{"created_at":"DESC"}"""
}
