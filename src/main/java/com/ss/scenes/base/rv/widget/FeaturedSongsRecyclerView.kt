/*
 * Provides the featured songs list: a FeaturedSongsViewModel scoped to the host fragment, and the
 * paged backend request, both given to SongsRecyclerView.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.SongResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.FeaturedSongsViewModel

class FeaturedSongsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : SongsRecyclerView(context, attrs, defStyleAttr) {

    /**
     * Without a fragment there is no view model; for the same fragment, the same instance is
     * returned.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<SongResponse>? = fragment?.let { ViewModelProviders.of(it)[FeaturedSongsViewModel::class.java] }

    /**
     * Same request shape as the featured recordings list: page, fullSorters and query, with { it }
     * keeping the response.
     */
    override fun reqFunc() = defaultReqFunc({ BackendManager.getFeaturedSongs(page, sorters = fullSorters, query = query) }, { it })
}
