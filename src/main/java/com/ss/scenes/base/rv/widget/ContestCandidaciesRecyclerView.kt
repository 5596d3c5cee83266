/*
 * Lists the candidacies of one contest, found through the inherited item UUID, newest first by
 * default. The loading row follows the list's orientation, and requests wait until a UUID is
 * present.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ContestCandidacyResponse
import com.ss.common.backend.getContestCandidacies
import com.ss.scenes.base.rv.adapters.ContestCandidaciesDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

class ContestCandidaciesRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : _BaseRecyclerView<ContestCandidacyResponse>(context, attrs, defStyleAttr) {

    /**
     * Starts false; nothing in this class reads it.
     */
    var isOwner = false

    override fun createAdapter(): _BaseAdapter<ContestCandidacyResponse> {
        val adapter = ContestCandidaciesDelegateAdapter(this)
        // Horizontal lists get the song-style loading row; otherwise takeIf yields null and the
        // vertical row is used.
        val layout = R.layout.item_loading_horz_songs.takeIf { isHorz() } ?: R.layout.item_loading_vert
        return _BaseAdapter(this, adapter, layout)
    }

    override fun reqFunc() {
        // With no item UUID, no request is made at all.
        itemUUId?.let {
            defaultReqFunc(
                { BackendManager.getContestCandidacies(it, page, sorters = sorters, query = query) },
                { it }
            )
        }
    }

    /**
     * Default order is newest first by creation time.
     */
    override val defSorter get() = "{\"created_at\":\"DESC\"}"
}
