/*
 * Shows lyrics parts from a locally held list instead of a backend request, adding them to the
 * adapter a single time.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import com.ss.R
import com.ss.common.backend.api.LyricsPart
import com.ss.scenes.base.rv.adapters.LyricsPartsDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

class LyricsPartsRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : _BaseRecyclerView<LyricsPart>(context, attrs, defStyleAttr) {

    override fun reqFunc() {
        if (fullyLoaded) {
            return
        }
        // Setting the flag first turns repeated paging calls into no-ops. If localItems is null at
        // this point, the list stays empty for good.
        fullyLoaded = true

        val localItems = localItems ?: return
        adapter?.addItems(localItems)
    }

    override fun createAdapter(): _BaseAdapter<LyricsPart> {
        val loadingLayoutId = R.layout.item_loading_horz_genres.takeIf { isHorz() } ?: R.layout.item_loading_vert
        return _BaseAdapter(this, LyricsPartsDelegateAdapter(this), loadingLayoutId)
    }

}
