/*
 * Lists songs in a recycler view, pairing a song adapter with page-by-page backend loading for
 * either one genre or the whole catalogue. The view model comes from the host fragment, and the
 * page, sort and query state come from the base view class. Set genreId before loading starts,
 * because it is read only when a request is built.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.SongResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.SongsViewModel
import com.ss.scenes.base.rv.adapters.SongsDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

open class SongsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : _BaseRecyclerView<SongResponse>(context, attrs, defStyleAttr) {

    var genreId: Int? = null
    var light: Boolean = false

    /**
     * Default sort is ascending by title, written as a JSON object string.
     */
    override val defSorter get() = """{"title": "ASC"}"""

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<SongResponse>? = fragment?.run { ViewModelProviders.of(this)[SongsViewModel::class.java] }

    override fun createAdapter(): _BaseAdapter<SongResponse> {
        // Horizontal lists get the horizontal song loading row; otherwise the null branch falls
        // through the elvis to the vertical loading row.
        @LayoutRes val itemLoadingLayoutId = (if (isHorz()) R.layout.item_loading_horz_songs else null) ?: R.layout.item_loading_vert
        return _BaseAdapter(this, SongsDelegateAdapter(this), itemLoadingLayoutId)
    }

    /**
     * genreId is captured once, so the request lambda sees a fixed value. Non-null calls the genre
     * endpoint and null calls the full song list; both pass fullSorters and query, and results are
     * kept unchanged.
     */
    override fun reqFunc() = genreId.let { genreId ->
        defaultReqFunc({ if (genreId != null) BackendManager.getGenreSongs(genreId, page, sorters = fullSorters, query = query) else BackendManager.getSongs(page, sorters = fullSorters, query = query) }, { it })
    }
}
