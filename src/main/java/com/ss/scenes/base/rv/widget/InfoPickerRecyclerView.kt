/*
 * Shows info spinner items from a local list rather than from paged backend requests.
 * createAdapter wraps the item delegate adapter with a loading-row layout, and reqFunc adds the
 * local list once.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import com.ss.R
import com.ss.common.backend.api.InfoSpinnerItem
import com.ss.scenes.base.rv.adapters.InfoPickerDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

class InfoPickerRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : _BaseRecyclerView<InfoSpinnerItem>(context, attrs, defStyleAttr) {

    override fun createAdapter(): _BaseAdapter<InfoSpinnerItem> {
        val adapter = InfoPickerDelegateAdapter(this)
        // Horizontal lists get the horizontal genres loading layout; otherwise the null falls back
        // to the vertical one.
        val layout = if(isHorz()) R.layout.item_loading_horz_genres else null
        return _BaseAdapter(this, adapter, layout ?: R.layout.item_loading_vert)
    }

    // Local items are added only once; no request goes to the backend.
    override fun reqFunc() {
        if(fullyLoaded) return

        // This is set before the null check, so a missing localItems still ends loading and later
        // calls return at once.
        fullyLoaded = true
        val items: List<InfoSpinnerItem> = localItems ?: return
        adapter?.addItems(items)
    }

    var isTabLayoutStyle = false
}
