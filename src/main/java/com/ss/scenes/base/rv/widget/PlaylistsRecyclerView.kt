/*
 * Shows a paged list of playlists and fills it through the inherited default request. The
 * isMyPlaylists flag chooses which of two backend queries runs. Page, sorters and query are passed
 * to both queries, while userId goes only to the second. This class also builds its own adapter
 * and takes its view model from a fragment.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.getPlaylists
import com.ss.common.backend.getUserPlaylists
import com.ss.common.backend.api.PlaylistResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.PlaylistsViewModel
import com.ss.scenes.base.rv.adapters.PlaylistsDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter
import com.ss.scenes.base.rv.adapters._BaseDelegateAdapter

open class PlaylistsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : _BaseRecyclerView<PlaylistResponse>(context, attrs, defStyleAttr) {
    var isMyPlaylists = false

    /**
     * There is no fullyLoaded guard here, so each call starts a request for the current page.
     */
    override fun reqFunc() {
        defaultReqFunc({
                           // isMyPlaylists is read each time a request runs, so changing it
                           // between pages switches the query for the pages that follow.
                           if (isMyPlaylists) BackendManager.getPlaylists(
                                   page,
                                   sorters = sorters,
                                   query = query) else BackendManager.getUserPlaylists(page, sorters = sorters, query = query, userId = userId)
                       }, { data ->
            data
        })
    }

    override fun createAdapter(): _BaseAdapter<PlaylistResponse> {
        // The delegate adapter receives this view so it can work with the list that owns it.
        val delegateAdapter: _BaseDelegateAdapter<PlaylistResponse> = PlaylistsDelegateAdapter(this)
        // takeIf gives null when isHorz() is false, so the elvis falls back to the vertical
        // loading row layout.
        return _BaseAdapter(this, delegateAdapter, R.layout.item_loading_horz_songs.takeIf { isHorz() } ?: R.layout.item_loading_vert)
    }

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<PlaylistResponse>? {
        // With no fragment there is no owner to scope the view model to, so null is returned.
        if (fragment != null) {
            return ViewModelProviders.of(fragment).get(PlaylistsViewModel::class.java)
        }
        return null
    }
}
