/*
 * Shows a PlaylistsRecyclerView limited to favourite playlists. They are read through a
 * fragment-scoped FavoritePlaylistViewModel and the getFavoritePlaylists extension on
 * BackendManager.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.PlaylistResponse
import com.ss.common.backend.getFavoritePlaylists
import com.ss.common.data.BaseViewModel
import com.ss.common.data.FavoritePlaylistViewModel

class FavoritePlaylistsRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : PlaylistsRecyclerView(context, attrs, defStyleAttr) {

    /**
     * A null fragment gives a null view model; a given fragment always gets back its own single
     * FavoritePlaylistViewModel instance.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<PlaylistResponse>? =
            fragment?.run {
                ViewModelProviders.of(this).get(FavoritePlaylistViewModel::class.java)
            }

    /**
     * Sends page, sorters, query, userId and isCurrentUser; the body needs no conversion, so
     * processAction returns it unchanged.
     */
    override fun reqFunc() = defaultReqFunc(
            requestAction = {
                BackendManager.getFavoritePlaylists(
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
