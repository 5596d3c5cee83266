/*
 * Shows an ArtistsRecyclerView limited to favourite artists. The fragment-scoped
 * FavoriteArtistsViewModel holds the data, and each page comes from
 * BackendManager.getFavoriteArtists.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ArtistResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.FavoriteArtistsViewModel

class FavoriteArtistsRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ArtistsRecyclerView(context, attrs, defStyleAttr) {

    /**
     * Yields null when no fragment is given; otherwise one FavoriteArtistsViewModel is returned
     * per fragment.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<ArtistResponse>? =
            fragment?.run {
                ViewModelProviders.of(this).get(FavoriteArtistsViewModel::class.java)
            }

    /**
     * Besides paging, sorting and search, the request carries userId and the isCurrentUser flag,
     * and processAction passes the body through untouched.
     */
    override fun reqFunc() = defaultReqFunc(
            requestAction = {
                BackendManager.getFavoriteArtists(
                    page,
                    sorters = sorters,
                    query = query,
                    userId = userId,
                    isCurrentUser = isCurrentUser
                )
            },
            processAction = { body -> body }
    )
}
