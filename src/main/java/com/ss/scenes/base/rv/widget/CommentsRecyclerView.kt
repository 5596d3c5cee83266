/*
 * Lists comments for one record, paging them through the shared base list with a vertical loading
 * row at the end.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.CommentResponse
import com.ss.scenes.base.rv.adapters.CommentsDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

class CommentsRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : _BaseRecyclerView<CommentResponse>(context, attrs, defStyleAttr) {

    /**
     * Read on every page request, so set it before loading; until then requests go out with 0.
     */
    var recordId = 0

    override fun createAdapter() =
        _BaseAdapter(this, CommentsDelegateAdapter(this), R.layout.item_loading_vert)

    override fun reqFunc() {
        // The response is used as is, with no mapping.
        defaultReqFunc(
            { BackendManager.getComments(page, sorters = sorters, query = query, recordId = recordId) },
            { it }
        )
    }
}
