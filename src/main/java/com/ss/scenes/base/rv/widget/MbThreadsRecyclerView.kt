/*
 * Pages MbThreadResponse items for one parent item from the backend into a fragment-scoped view
 * model, ordered by most recent update. The items are shown through a delegate adapter. The class
 * is open, so subclasses can override its view model, request, sort or adapter.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.getMbThreads
import com.ss.common.backend.api.MbThreadResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.MbThreadsViewModel
import com.ss.scenes.base.rv.adapters.MbThreadsDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

open class MbThreadsRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : _BaseRecyclerView<MbThreadResponse>(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<MbThreadResponse>? {
        return fragment?.let { ViewModelProviders.of(it).get(MbThreadsViewModel::class.java) }
    }

    override fun reqFunc() {
        // With itemId unset, no request is made at all. itemId must be assigned before paging
        // starts for anything to load.
        itemId?.let {id ->
            defaultReqFunc({
                BackendManager.getMbThreads(id, page, sorters = sorters, query = query)
            }, {
                it
            })
        }
    }

    /**
     * This list sorts by updated_at, not by the created_at used by the invites and jams lists.
     */
    override val defSorter: String? get() = """{"updated_at": "DESC"}"""

    override fun createAdapter(): _BaseAdapter<MbThreadResponse> {
        // Horizontal lists get the horizontal genres loading row, and the rest get the vertical
        // one.
        val loadingLayoutId = R.layout.item_loading_horz_genres.takeIf { isHorz() } ?: R.layout.item_loading_vert
        return _BaseAdapter(this, MbThreadsDelegateAdapter(this), loadingLayoutId)
    }

}
