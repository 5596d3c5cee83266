/*
 * Shows report reasons from locally supplied items instead of the backend, using a genre-style
 * placeholder row in horizontal mode.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import com.ss.R
import com.ss.common.backend.api.ReportReasonResponse
import com.ss.scenes.base.rv.adapters.ReportReasonsDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter
import com.ss.scenes.base.rv.adapters._BaseDelegateAdapter

class ReportReasonsRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : _BaseRecyclerView<ReportReasonResponse>(context, attrs, defStyleAttr) {

    override fun createAdapter(): _BaseAdapter<ReportReasonResponse> {
        return _BaseAdapter(this, ReportReasonsDelegateAdapter(this) as _BaseDelegateAdapter<ReportReasonResponse>,
            (if (isHorz()) R.layout.item_loading_horz_genres else null) ?: R.layout.item_loading_vert)
    }

    override fun reqFunc() {
        // Items load at most once. The flag is set before adding, so every later call adds
        // nothing, even if localItems was null on the first call and is set afterwards.
        if (fullyLoaded) return
        fullyLoaded = true
        adapter?.addItems(localItems ?: return)
    }
}
