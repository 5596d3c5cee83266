/*
 * Fills the duet list with completed duets and sorts them by creation time unless other sorters
 * are set. It keeps the parent's adapter and takes its view model from the hosting fragment.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.CompletedDuetsViewModel

class CompletedDuetsRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : DuetsRecyclerView(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<RecordingResponse>? =
        fragment?.let { ViewModelProviders.of(it).get(CompletedDuetsViewModel::class.java) }

    /**
     * Each page request passes page, sorters and query, and the items are used as returned.
     */
    override fun reqFunc() {
        defaultReqFunc(
            { BackendManager.getCompletedDuets(page, sorters = sorters, query = query) },
            { it }
        )
    }

    /**
     * Newest first, written as a JSON object of field to direction; it replaces whatever default
     * the parent gives.
     */
    override val defSorter get() = "{\"created_at\":\"DESC\"}"
}
