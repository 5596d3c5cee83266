/*
 * Fetches suggestions for any non-null typed text unchanged; null text starts no request.
 */
package com.ss.common.layout.tags

import android.content.Context
import com.ss.scenes.base.rv.widget._BaseRecyclerView

class TagsSuggestionsAdapter(rvInfo: _BaseRecyclerView.RVInfo, context: Context) : BaseTagsAdapter(rvInfo, context){
    override fun performFetch(constraint: CharSequence?) {
        if (constraint != null) {
            fetchTags(constraint.toString())
        }
    }
}
