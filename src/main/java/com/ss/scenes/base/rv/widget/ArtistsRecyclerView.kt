/*
 * Paged artist list on the shared base list, left open so other lists can extend it. It takes its
 * view model from the fragment and builds an adapter with an artist delegate and a loading row
 * chosen by orientation. Pages are requested with the current sorters and query, and the default
 * sort is by name.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ArtistResponse
import com.ss.common.data.ArtistsViewModel
import com.ss.common.data.BaseViewModel
import com.ss.scenes.base.rv.adapters.ArtistsDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

open class ArtistsRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : _BaseRecyclerView<ArtistResponse>(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<ArtistResponse>? {
        return if (fragment != null)
            ViewModelProviders.of(fragment).get(ArtistsViewModel::class.java)
        else
            null
    }

    override fun createAdapter(): _BaseAdapter<ArtistResponse> {
        return _BaseAdapter(
            this,
            ArtistsDelegateAdapter(this),
            (if (isHorz()) R.layout.item_loading_horz_artists else null) ?: R.layout.item_loading_vert
        )
    }

    override fun reqFunc() {
        defaultReqFunc({
            BackendManager.getArtists(page, sorters = sorters, query = query)
        }, { data ->
            data
        })
    }

    /**
     * The default sorter is a JSON object that maps the name field to ascending order.
     */
    override val defSorter: String get() {
        return "{\"name\": \"ASC\"}"
    }

}
