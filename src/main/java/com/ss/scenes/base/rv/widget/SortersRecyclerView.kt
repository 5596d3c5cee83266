/*
 * Shows a locally supplied list of sorters instead of backend pages. The adapter gets a horizontal
 * or vertical loading row, and each request only pushes localItems into it.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.annotation.LayoutRes

import com.ss.R
import com.ss.scenes.base.rv.ItemsSorter
import com.ss.scenes.base.rv.adapters.SortersDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

class SortersRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : _BaseRecyclerView<ItemsSorter>(context, attrs, defStyleAttr) {

    override fun createAdapter(): _BaseAdapter<ItemsSorter> {
        @LayoutRes val itemLoadingLayoutId = (if (isHorz()) R.layout.item_loading_horz_genres else null) ?: R.layout.item_loading_vert
        return _BaseAdapter(this, SortersDelegateAdapter(this), itemLoadingLayoutId)
    }

    /**
     * The flag is set before the items are added, so later calls return at once and items are
     * never added twice. A null localItems still sets the flag.
     */
    override fun reqFunc() {
        if (fullyLoaded)
            return
        else
            fullyLoaded = true

        localItems?.let { adapter?.addItems(it) }
    }
}
