/*
 * Shows a picker of the current user's inner circles that allow sharing recordings, paged from the
 * backend through defaultReqFunc into an adapter built around InnerCirclesDelegateAdapter. Two
 * items count as the same circle when their ids match. Unless another sorter is chosen, the most
 * recently updated circles come first.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import com.ss.R
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.InnerCircleResponse
import com.ss.common.backend.getInnerCircles
import com.ss.scenes.base.rv.adapters.InnerCirclesDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

class InnerCirclesPickerRecyclerView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : _BaseRecyclerView<InnerCircleResponse>(context, attrs, defStyleAttr) {
    /**
     * Identity is by id alone, so a circle whose other fields changed still matches its earlier
     * copy.
     */
    override fun compareItems(first: InnerCircleResponse, second: InnerCircleResponse): Boolean {
        return first.id == second.id
    }

    /**
     * The loading row follows orientation: horizontal lists use the horizontal songs loader,
     * others the vertical one.
     */
    override fun createAdapter(): _BaseAdapter<InnerCircleResponse> {
        return _BaseAdapter(
                this,
                InnerCirclesDelegateAdapter(this),
                loadingRes = if (isHorz()) R.layout.item_loading_horz_songs else R.layout.item_loading_vert)
    }

    override fun reqFunc() {
        // Only circles of the current user that allow sharing recordings
        defaultReqFunc(
                {
                    // Pref.user must be set before loading, since the !! throws when it is null.
                    // The inherited query is not used here; a fixed share_recordings filter takes
                    // its place.
                    BackendManager.getInnerCircles(page, sorters = sorters,
                            query = "{\"share_recordings\":\"true\"}", userId = Pref.user!!.id)
                },
                { it })
    }

    /**
     * Default order is by update time, newest first.
     */
    override val defSorter: String get() {
        return "{\"updated_at\":\"DESC\"}"
    }
}
