/*
 * Song list for search results that reads from the search songs view model and, when an item id is
 * present, limits the request to that artist's songs.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.SongResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.SearchSongsViewModel

class SearchSongsRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SongsRecyclerView(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<SongResponse>? {
        return if (fragment != null) {
            ViewModelProviders.of(fragment).get(SearchSongsViewModel::class.java)
        } else null
    }

    override fun reqFunc() {
        // The id is copied into a local before the lambda, so the null check and the call both use
        // the same value. Both branches send fullSorters rather than sorters, and the response is
        // passed through unchanged.
        val artistId = itemId
        defaultReqFunc({
            if (artistId != null) {
                BackendManager.getArtistSongs(artistId, page, sorters = fullSorters, query = query)
            } else {
                BackendManager.getSongs(page, sorters = fullSorters, query = query)
            }
        }, { data ->
            data
        })
    }
}
