/*
 * Shows a local list of item types as switchable sections, loading nothing from the backend. The
 * horizontal loading row is the genres one.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.annotation.LayoutRes

import com.ss.R
import com.ss.scenes.base.rv.adapters.SwitchableSectionsDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter
import com.ss.scenes.common.model.ItemsType

class SwitchableSectionsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : _BaseRecyclerView<ItemsType>(context, attrs, defStyleAttr) {

    override fun createAdapter(): _BaseAdapter<ItemsType> {
        @LayoutRes val itemLoadingLayoutId = (if (isHorz()) R.layout.item_loading_horz_genres else null) ?: R.layout.item_loading_vert
        return _BaseAdapter(this, SwitchableSectionsDelegateAdapter(this), itemLoadingLayoutId)
    }

    /**
     * The first call marks the list fully loaded and adds localItems, so repeated calls cannot
     * duplicate sections. If localItems was null at that moment, the list stays empty.
     */
    override fun reqFunc() {
        if (fullyLoaded)
            return
        else
            fullyLoaded = true

        localItems?.let { adapter?.addItems(it) }
    }
}
