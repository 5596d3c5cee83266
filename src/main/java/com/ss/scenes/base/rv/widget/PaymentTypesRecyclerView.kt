/*
 * Shows payment types from a local list only. The list is added to the adapter on the first load
 * request, and every later request is ignored.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import com.ss.R
import com.ss.common.backend.api.PaymentType
import com.ss.scenes.base.rv.adapters.PaymentTypesDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

class PaymentTypesRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : _BaseRecyclerView<PaymentType>(context, attrs, defStyleAttr) {

    /**
     * Horizontally this uses the genre-style loading row; vertically it uses the generic row.
     */
    override fun createAdapter() = _BaseAdapter(this, PaymentTypesDelegateAdapter(this), if (isHorz()) R.layout.item_loading_horz_genres else R.layout.item_loading_vert)

    override fun reqFunc() {
        if (fullyLoaded) return
        // Because the view is marked loaded first, a null local list leaves it empty with no
        // retry.
        fullyLoaded = true

        localItems?.let { localItems -> adapter?.addItems(localItems) }
    }

}
