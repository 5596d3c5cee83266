/*
 * Artist list for search results that keeps the parent artist list's behaviour and only switches
 * to the search artists view model scoped to the given fragment, returning null when no fragment
 * is passed.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.api.ArtistResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.SearchArtistsViewModel

class SearchArtistsRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ArtistsRecyclerView(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<ArtistResponse>? {
        return if (fragment != null) {
            ViewModelProviders.of(fragment).get(SearchArtistsViewModel::class.java)
        } else null
    }
}
