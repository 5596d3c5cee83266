/*
 * Shows artists related to one item, reusing the artist list and changing only where its view
 * model comes from and what it requests.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ArtistResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.RelatedArtistsViewModel

class RelatedArtistsRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ArtistsRecyclerView(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<ArtistResponse>? {
        return if (fragment != null) {
            ViewModelProviders.of(fragment).get(RelatedArtistsViewModel::class.java)
        } else null
    }

    override fun reqFunc() {
        // If itemId is unset, no request is made. Otherwise the id is sent first with page,
        // sorters and query, and the result is passed through unchanged.
        itemId?.let {
            defaultReqFunc({
                BackendManager.getRelatedArtists(it, page, sorters = sorters, query = query)
            }, { data ->
                data
            })
        }
    }
}
