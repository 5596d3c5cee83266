/*
 * Lists one artist's songs the same way as the duet list, with its own fragment-scoped view model
 * and getArtistSongs. The itemId, page, fullSorters and query are passed through, and each page is
 * handed on unchanged.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.SongResponse
import com.ss.common.data.ArtistSongsViewModel
import com.ss.common.data.BaseViewModel

class ArtistSongsRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SongsRecyclerView(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<SongResponse>? {
        return if (fragment != null)
            ViewModelProviders.of(fragment).get(ArtistSongsViewModel::class.java)
        else
            null
    }

    override fun reqFunc() {
        // A null itemId skips the backend call for this round.
        itemId?.let {
            defaultReqFunc({
                BackendManager.getArtistSongs(it, page, sorters = fullSorters, query = query)
            }, { data ->
                data
            })
        }
    }
}
