/*
 * Lists inner circles for userId, paging them from the backend via defaultReqFunc and keeping list
 * state in a fragment-scoped InnerCirclesViewModel. The active sorter chooses the endpoint: MEMBER
 * switches to shared inner circles, while any other type, or no sorter, loads the user's own
 * circles. Both calls get the same page, sorters, query and userId, and results pass through
 * unchanged.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.InnerCircleResponse
import com.ss.common.backend.getInnerCircles
import com.ss.common.backend.getSharedInnerCircles
import com.ss.common.data.BaseViewModel
import com.ss.common.data.InnerCirclesViewModel
import com.ss.scenes.base.rv.ItemsSorterType
import com.ss.scenes.base.rv.adapters.InnerCirclesDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

open class InnerCirclesRecyclerView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : _BaseRecyclerView<InnerCircleResponse>(context, attrs, defStyleAttr) {

    /**
     * Returns null when no fragment is given; otherwise the view model is scoped to that fragment.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<InnerCircleResponse>? {
        return fragment?.let { ViewModelProviders.of(it).get(InnerCirclesViewModel::class.java) }
    }

    /**
     * The loading row follows orientation: horizontal lists use the horizontal songs loader,
     * others the vertical one.
     */
    override fun createAdapter(): _BaseAdapter<InnerCircleResponse> {
        return _BaseAdapter(
                this,
                InnerCirclesDelegateAdapter(this),
                loadingRes = if (isHorz()) R.layout.item_loading_horz_songs else R.layout.item_loading_vert)
    }

    override fun reqFunc() {
        defaultReqFunc(
                {
                    // When selectedSorter is null its type reads as null, which is not MEMBER, so
                    // the request falls to getInnerCircles.
                    if (selectedSorter?.type == ItemsSorterType.MEMBER)
                        BackendManager.getSharedInnerCircles(page, sorters = sorters, query = query, userId = userId)
                    else BackendManager.getInnerCircles(page, sorters = sorters, query = query, userId = userId)
                },
                { it })
    }

    /**
     * Default order is by creation time, newest first.
     */
    override val defSorter: String get() {
        return "{\"created_at\":\"DESC\"}"
    }
}
