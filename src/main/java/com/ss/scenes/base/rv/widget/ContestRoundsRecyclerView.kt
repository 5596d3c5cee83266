/*
 * Displays contest rounds that the caller places in localItems, and makes no backend request. The
 * adapter pairs a round delegate with a loading row that depends on orientation.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import com.ss.R
import com.ss.common.backend.api.ContestRoundResponse
import com.ss.scenes.base.rv.adapters.ContestRoundsDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

class ContestRoundsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : _BaseRecyclerView<ContestRoundResponse>(context, attrs, defStyleAttr) {

    var isOwner = false

    override fun createAdapter() = _BaseAdapter(this,
            ContestRoundsDelegateAdapter(this),
            if (isHorz()) R.layout.item_loading_horz_contests else R.layout.item_loading_vert)

    // Items are supplied locally, so they are added only once
    override fun reqFunc() {
        if (fullyLoaded) {
            return
        }

        // Setting the flag before adding means a null localItems still ends loading, and the add
        // is not retried on later calls.
        fullyLoaded = true

        localItems?.let {
            adapter?.addItems(it)
        }
    }
}
