/*
 * Shows a fixed local list of shop recipient types instead of paging from the backend.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import com.ss.R
import com.ss.scenes.base.rv.adapters.ShopRecipientTypesDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter
import com.ss.scenes.recorder.base.ShopRecipientType

class ShopRecipientTypesRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    _BaseRecyclerView<ShopRecipientType>(context, attrs, defStyleAttr) {

    override fun createAdapter(): _BaseAdapter<ShopRecipientType> =
        ShopRecipientTypesDelegateAdapter(this)
            .let { da -> _BaseAdapter(this, da, (if (isHorz()) R.layout.item_loading_horz_genres else null) ?: R.layout.item_loading_vert) }

    override fun reqFunc() {
        // fullyLoaded is set before adding, so while it stays true, later requests return here and
        // the items are not appended again. A null localItems still marks the list loaded.
        if (fullyLoaded) return

        fullyLoaded = true
        localItems?.let { items -> adapter?.addItems(items) }
    }
}
