/*
 * Pages recent songs from the backend into a SongsRecyclerView, keeping list state in a
 * RecentSongsViewModel tied to the hosting fragment. Each reqFunc call requests the current page
 * with Constants.PER_PAGE, fullSorters and the search query.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.ss.common.Constants
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.SongResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.RecentSongsViewModel

class RecentSongsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : SongsRecyclerView(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<SongResponse>? =
        fragment?.let { ViewModelProviders.of(fragment).get(RecentSongsViewModel::class.java) }

    /**
     * The identity mapper hands the response list to defaultReqFunc unchanged.
     */
    override fun reqFunc() = defaultReqFunc(
        { BackendManager.getRecentSongs(page, Constants.PER_PAGE, sorters = fullSorters, query = query) }, { it })

}
