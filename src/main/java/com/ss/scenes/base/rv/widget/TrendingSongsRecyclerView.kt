/*
 * Lists trending songs on top of SongsRecyclerView's paging and display, and supplies only the
 * view model and the backend request for each page.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.SongResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.TrendingSongsViewModel

class TrendingSongsRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : SongsRecyclerView(context, attrs, defStyleAttr) {

    /**
     * Yields null when there is no fragment; otherwise the view model is scoped to that fragment.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<SongResponse>? = fragment?.let { ViewModelProviders.of(it).get(TrendingSongsViewModel::class.java) }

    /**
     * This list passes fullSorters, not sorters, and the second lambda hands each result on
     * unchanged.
     */
    override fun reqFunc() = defaultReqFunc({ BackendManager.getTrendingSongs(page = page, sorters = fullSorters, query = query) }, { it })
}
