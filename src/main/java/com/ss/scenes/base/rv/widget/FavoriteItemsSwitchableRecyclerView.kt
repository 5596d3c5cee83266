/*
 * Shows a user's favorites in one list that switches among members, recordings, playlists, artists
 * and songs. Each kind is a section that pairs a backend fetch, a delegate adapter and a default
 * sort given as a JSON string. The base class holds selectedSectionType, and createAdapter,
 * reqFunc and defSorter each look up the section with that type. The adapter, the request and the
 * sort therefore all follow whichever section is selected.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.getFavoritePlaylists
import com.ss.common.backend.api.ArtistResponse
import com.ss.common.backend.api.PlaylistResponse
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.SongResponse
import com.ss.common.backend.api.UserResponse
import com.ss.common.backend.api._BaseUnitResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.FavoriteItemsViewModel
import com.ss.scenes.base.rv.ItemsListWrapperView
import com.ss.scenes.base.rv.adapters.ArtistsDelegateAdapter
import com.ss.scenes.base.rv.adapters.PlaylistsDelegateAdapter
import com.ss.scenes.base.rv.adapters.RecordingsDelegateAdapter
import com.ss.scenes.base.rv.adapters.SongsDelegateAdapter
import com.ss.scenes.base.rv.adapters.UsersDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter
import com.ss.scenes.common.model.ItemsType

class FavoriteItemsSwitchableRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : _BaseRecyclerView<_BaseUnitResponse>(context, attrs, defStyleAttr) {

    /**
     * Builds a fresh list on every call, and the request lambdas read page, sorters, query, userId
     * and isCurrentUser only when invoked, so each fetch uses their current values. Every section
     * uses item_loading_horz_members when horizontal. Sorter strings map a field to ASC or DESC,
     * for example recordings by created_at DESC, newest first.
     */
    override fun getAvailableSections(): List<ItemsListWrapperView.SwitchableSection> = listOf(
        ItemsListWrapperView.SwitchableSection(
            ItemsType.FavoriteMembers,
            requestAction = { defaultReqFunc({ BackendManager.getFavoriteUsers(page, sorters = sorters, query = query, userId = userId, isCurrentUser = isCurrentUser) }, { data: List<UserResponse> -> data as List<_BaseUnitResponse> }) },
            getAdapterAction = { _BaseAdapter(this, UsersDelegateAdapter(this as _BaseRecyclerView<UserResponse>), if (isHorz()) R.layout.item_loading_horz_members else R.layout.item_loading_vert) },
            defaultSorter = "{\"screen_name\": \"ASC\"}"
        ),
        ItemsListWrapperView.SwitchableSection(
            ItemsType.FavoriteRecordings,
            requestAction = { defaultReqFunc({ BackendManager.getFavoriteRecordings(page, sorters = sorters, query = query, userId = userId, isCurrentUser = isCurrentUser) }, { data: List<RecordingResponse> -> data as List<_BaseUnitResponse> }) },
            getAdapterAction = { _BaseAdapter(this, RecordingsDelegateAdapter(this as _BaseRecyclerView<RecordingResponse>), if (isHorz()) R.layout.item_loading_horz_members else R.layout.item_loading_vert) },
            defaultSorter = "{\"created_at\":\"DESC\"}"
        ),
        ItemsListWrapperView.SwitchableSection(
            ItemsType.FavoritePlaylists,
            requestAction = { defaultReqFunc({ BackendManager.getFavoritePlaylists(page, sorters = sorters, query = query, userId = userId, isCurrentUser = isCurrentUser) }, { data: List<PlaylistResponse> -> data as List<_BaseUnitResponse> }) },
            getAdapterAction = { _BaseAdapter(this, PlaylistsDelegateAdapter(this as _BaseRecyclerView<PlaylistResponse>), if (isHorz()) R.layout.item_loading_horz_members else R.layout.item_loading_vert) }
            , defaultSorter = "{\"created_at\":\"DESC\"}"
        ),
        ItemsListWrapperView.SwitchableSection(
            ItemsType.FavoriteArtists,
            requestAction = { defaultReqFunc({ BackendManager.getFavoriteArtists(page, sorters = sorters, query = query, userId = userId, isCurrentUser = isCurrentUser) }, { data: List<ArtistResponse> -> data as List<_BaseUnitResponse> }) },
            getAdapterAction = { _BaseAdapter(this, ArtistsDelegateAdapter(this as _BaseRecyclerView<ArtistResponse>), if (isHorz()) R.layout.item_loading_horz_members else R.layout.item_loading_vert) },
            defaultSorter = "{\"name\": \"ASC\"}"
        ),
        ItemsListWrapperView.SwitchableSection(
            ItemsType.FavoriteSongs,
            requestAction = { defaultReqFunc({ BackendManager.getFavoriteSongs(page, sorters = sorters, query = query, userId = userId, isCurrentUser = isCurrentUser) }, { data: List<SongResponse> -> data as List<_BaseUnitResponse> }) },
            getAdapterAction = { _BaseAdapter(this, SongsDelegateAdapter(this as _BaseRecyclerView<SongResponse>), if (isHorz()) R.layout.item_loading_horz_members else R.layout.item_loading_vert) },
            defaultSorter = "{\"title\": \"ASC\"}"
        )
    ).filterNotNull()

    /**
     * This throws if selectedSectionType matches no section or that section has no
     * getAdapterAction. reqFunc and defSorter instead do nothing or return null in that case.
     */
    override fun createAdapter(): _BaseAdapter<*> {
        // Each getAdapterAction casts this view to _BaseRecyclerView of its own item type; generic
        // types are erased at runtime, so that cast is unchecked.
        return getAvailableSections().first { it.itemsType == selectedSectionType }.getAdapterAction!!()
    }

    /**
     * The matched requestAction passes defaultReqFunc both the backend call and a mapper that
     * turns the typed list into the shared item type.
     */
    override fun reqFunc() {
        getAvailableSections().firstOrNull { it.itemsType == selectedSectionType }?.requestAction?.invoke()
    }

    /**
     * ViewModelProviders.of(fragment) scopes FavoriteItemsViewModel to the fragment, so calls with
     * the same fragment get the same instance.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<_BaseUnitResponse>?
        = if (fragment != null) ViewModelProviders.of(fragment).get(FavoriteItemsViewModel::class.java) as BaseViewModel<_BaseUnitResponse> else null

    /**
     * Recomputed on every read, so a section switch changes the sort: with FavoriteArtists
     * selected this returns {"name": "ASC"}.
     */
    override val defSorter: String?
        get() = getAvailableSections().firstOrNull { it.itemsType == selectedSectionType }?.defaultSorter

    /**
     * Sets these flags for every instance; this block runs only after the _BaseRecyclerView
     * constructor has finished.
     */
    init {
        hasExtendedUI = true
        switchableMode = ItemsListWrapperView.SwitchableMode.DEFAULT
    }
}
