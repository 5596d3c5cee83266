/*
 * Lists reactions from the inherited localItems, with a loading row layout chosen by orientation.
 * reqFunc fills the adapter at most once and drops reactions that have no uses.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import com.ss.R
import com.ss.common.backend.api.ReactionResponse
import com.ss.scenes.base.rv.adapters.ReactionsDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

open class ReactionsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : _BaseRecyclerView<ReactionResponse>(context, attrs, defStyleAttr) {

    override fun createAdapter(): _BaseAdapter<ReactionResponse> =
        _BaseAdapter(
            this,
            ReactionsDelegateAdapter(this),
            if (isHorz()) {
                R.layout.item_loading_horz_genres
            } else {
                R.layout.item_loading_vert
            }
        )

    override fun reqFunc() {
        // Setting the flag first means a later call cannot add the same reactions a second time.
        if (fullyLoaded) return
        fullyLoaded = true

        // A null count counts as zero, so counts of 3, 0 and null keep only the first reaction.
        val localItems = localItems ?: return

        // Only reactions that have been used at least once are shown
        adapter?.addItems(localItems.filter { (it.count ?: 0) > 0 })
    }
}
