/*
 * Shows a fixed set of reactions from locally held items instead of a backend request, adding them
 * to the adapter once.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import com.ss.R
import com.ss.common.backend.api.ReactionResponse
import com.ss.scenes.base.rv.adapters.LeaveReactionsDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

class LeaveReactionsRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : _BaseRecyclerView<ReactionResponse>(context, attrs, defStyleAttr) {

    interface LeaveReactionListener {
        fun onLeaveReaction(reaction: ReactionResponse)
    }

    override fun reqFunc() {
        if (fullyLoaded) {
            return
        }
        // The flag is set before the null check. A call made while localItems is still null marks
        // the list loaded, and later calls then add nothing.
        fullyLoaded = true

        val localItems = localItems ?: return
        adapter?.addItems(localItems)
    }

    override fun createAdapter(): _BaseAdapter<ReactionResponse> {
        // Horizontal lists use the horizontal genres loading row, and any other list uses the
        // vertical one.
        val loadingLayoutId = R.layout.item_loading_horz_genres.takeIf { isHorz() } ?: R.layout.item_loading_vert
        return _BaseAdapter(this, LeaveReactionsDelegateAdapter(this), loadingLayoutId)
    }

}
