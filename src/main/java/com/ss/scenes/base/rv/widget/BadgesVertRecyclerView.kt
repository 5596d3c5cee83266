/*
 * Shows a vertical list of a user's badges, loaded one page at a time with the inherited page,
 * sorters, query and userId.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.BadgeResponse
import com.ss.scenes.base.rv.adapters.BadgesDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

open class BadgesVertRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : _BaseRecyclerView<BadgeResponse>(context, attrs, defStyleAttr) {

    var light = false

    override fun createAdapter(): _BaseAdapter<BadgeResponse> {
        // Uses the badge delegate for rows and a vertical loading row layout.
        return _BaseAdapter(this, BadgesDelegateAdapter(this), R.layout.item_loading_vert)
    }

    override fun reqFunc() {
        // Filters by the inherited userId, so it must be set before the first request.
        defaultReqFunc(
            { BackendManager.getUserBadges(page, sorters = sorters, query = query, userId = userId) },
            { data: List<BadgeResponse> -> data })
    }
}
