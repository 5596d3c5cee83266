/*
 * Shows a fixed list of query filter types, taken from the inherited localItems rather than from a
 * backend request. createAdapter picks the loading row layout by orientation, and reqFunc fills
 * that adapter once.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import com.ss.R
import com.ss.common.backend.api.QueryFilterType
import com.ss.scenes.base.rv.adapters.QueryFiltersDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

class QueryFiltersRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : _BaseRecyclerView<QueryFilterType>(context, attrs, defStyleAttr) {

    override fun createAdapter(): _BaseAdapter<QueryFilterType> =
        _BaseAdapter(
            this,
            QueryFiltersDelegateAdapter(this),
            if (isHorz()) {
                R.layout.item_loading_horz_genres
            } else {
                R.layout.item_loading_vert
            }
        )

    override fun reqFunc() {
        // The flag is set before localItems is read, so only the first call can add items, even
        // when localItems is still null at that time.
        if (fullyLoaded) return
        fullyLoaded = true

        val localItems = localItems ?: return

        adapter?.addItems(localItems)
    }
}
