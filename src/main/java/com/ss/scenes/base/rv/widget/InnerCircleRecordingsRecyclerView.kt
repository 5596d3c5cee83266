/*
 * Lists inner circle recordings on top of RecordingsRecyclerView. It swaps in its own
 * fragment-scoped view model and a backend call keyed by itemId, passes results on unchanged, and
 * sets no default sorter.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.backend.getInnerCircleRecordings
import com.ss.common.data.InnerCircleRecordingsViewModel

class InnerCircleRecordingsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecordingsRecyclerView(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<RecordingResponse>? =
            fragment?.let {
                ViewModelProviders.of(it).get(InnerCircleRecordingsViewModel::class.java)
            }

    override fun reqFunc() {
        // itemId must be set before the first request, because the !! throws when it is null.
        defaultReqFunc({BackendManager.getInnerCircleRecordings(itemId!!, page, sorters = sorters, query = query)}, {it})
    }

    var isOwner = false

    /**
     * No default sorter: null in place of the base default.
     */
    override val defSorter: String? = null
}
