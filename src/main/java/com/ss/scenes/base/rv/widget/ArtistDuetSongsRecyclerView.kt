/*
 * Lists duet songs for one artist, reusing the songs list and swapping in its own view model and
 * request. The artist id comes from itemId, and the request sends fullSorters rather than sorters.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.SongResponse
import com.ss.common.data.ArtistDuetSongsViewModel
import com.ss.common.data.BaseViewModel

class ArtistDuetSongsRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SongsRecyclerView(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<SongResponse>? {
        return if (fragment != null)
            ViewModelProviders.of(fragment).get(ArtistDuetSongsViewModel::class.java)
        else
            null
    }

    override fun reqFunc() {
        // While itemId is null no request is made, so the id has to be set before a page can load.
        itemId?.let {
            defaultReqFunc({
                BackendManager.getArtistDuetSongs(it, page, sorters = fullSorters, query = query)
            }, { data ->
                data
            })
        }
    }
}
