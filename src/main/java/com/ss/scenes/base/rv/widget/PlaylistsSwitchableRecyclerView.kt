/*
 * Shows playlists in one of three switchable sections: public, private and the user's favourites.
 * Each section fetches its pages from the backend and draws them with a playlist delegate adapter.
 * getAvailableSections builds the section list anew on every call. defSorter, createAdapter and
 * reqFunc each pick from that list the section whose itemsType equals selectedSectionType. That
 * selection must be one of the three types before createAdapter runs, since createAdapter throws
 * otherwise.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.PlaylistResponse
import com.ss.common.backend.api._BaseUnitResponse
import com.ss.common.backend.getFavoritePlaylists
import com.ss.common.backend.getPlaylists
import com.ss.common.data.BaseViewModel
import com.ss.common.data.PlaylistsSwitchableViewModel
import com.ss.scenes.base.rv.ItemsListWrapperView
import com.ss.scenes.base.rv.adapters.PlaylistsDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter
import com.ss.scenes.common.model.ItemsType

class PlaylistsSwitchableRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    _BaseRecyclerView<_BaseUnitResponse>(context, attrs, defStyleAttr) {

    init {
        // Every instance opens its section switcher in expanded mode, whichever constructor is
        // used.
        switchableMode = ItemsListWrapperView.SwitchableMode.EXPANDED
    }

    override val defSorter: String?
        get() {
            // Gives the selected section's default sorter, which is the same title-ascending JSON
            // for all three sections, or null when no section matches selectedSectionType.
            return getAvailableSections().firstOrNull { it.itemsType == selectedSectionType }?.defaultSorter
        }

    /**
     * Without a fragment this gives null; otherwise it gives the PlaylistsSwitchableViewModel held
     * by that fragment, and repeated calls on the same fragment share it.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<_BaseUnitResponse>? {
        return if (fragment != null)
            ViewModelProviders.of(fragment).get(PlaylistsSwitchableViewModel::class.java)
        else null
    }


    /**
     * Every call creates new section objects with new lambdas, so callers match sections by
     * itemsType, not by identity. Each section holds a request action, an adapter factory and a
     * default sorter. The factory checks isHorz() each time it runs to choose the horizontal or
     * vertical loading layout.
     */
    override fun getAvailableSections(): List<ItemsListWrapperView.SwitchableSection> {
        return listOf(
            ItemsListWrapperView.SwitchableSection(
                ItemsType.PlaylistsPublic,
                {
                    // page and sorters are read when this request runs, not when the list is
                    // built. The JSON query asks only for non-private playlists, and the mapper
                    // just recasts the list to the base response type.
                    defaultReqFunc({
                        BackendManager.getPlaylists(
                            page = page,
                            sorters = sorters,
                            query = "{\"private\":\"false\"}"
                        )
                    },
                        { data: List<PlaylistResponse> -> data as List<_BaseUnitResponse> })
                },
                { com.ss.scenes.base.rv.adapters._BaseAdapter(this,
                    PlaylistsDelegateAdapter(this as _BaseRecyclerView<PlaylistResponse>),
                    (if(isHorz()) R.layout.item_loading_horz_members else R.layout.item_loading_vert)) }, "{\"title\": \"ASC\"}"
            ),
            ItemsListWrapperView.SwitchableSection(
                ItemsType.PlaylistsPrivate,
                {
                    // This is the same request as the public section, except that the query asks
                    // for private playlists.
                    defaultReqFunc({
                        BackendManager.getPlaylists(
                            page = page,
                            sorters = sorters,
                            query = "{\"private\":\"true\"}"
                        )
                    },
                        { data: List<PlaylistResponse> -> data as List<_BaseUnitResponse> })
                },
                { com.ss.scenes.base.rv.adapters._BaseAdapter(this,
                    PlaylistsDelegateAdapter(this as _BaseRecyclerView<PlaylistResponse>),
                    (if(isHorz()) R.layout.item_loading_horz_members else R.layout.item_loading_vert)) }, "{\"title\": \"ASC\"}"
            ),
            ItemsListWrapperView.SwitchableSection(
                ItemsType.MyFavoritePlaylists,
                {
                    // Favourites are requested by userId, and isCurrentUser is passed as true
                    // whatever userId holds.
                    defaultReqFunc({
                        BackendManager.getFavoritePlaylists(
                            page = page,
                            sorters = sorters,
                            userId = userId,
                            isCurrentUser = true
                        )
                    },
                        { data: List<PlaylistResponse> -> data as List<_BaseUnitResponse> })
                },
                { com.ss.scenes.base.rv.adapters._BaseAdapter(this,
                    PlaylistsDelegateAdapter(this as _BaseRecyclerView<PlaylistResponse>),
                    (if(isHorz()) R.layout.item_loading_horz_members else R.layout.item_loading_vert)) }, "{\"title\": \"ASC\"}"
            )
        )
    }


    override fun createAdapter(): _BaseAdapter<*> {
        getAvailableSections().forEach {
            // Returns a new adapter from the first section whose itemsType equals
            // selectedSectionType, so every call builds a fresh one.
            if (it.itemsType == selectedSectionType) return it.getAdapterAction!!.invoke()
        }
        // This is reached only when selectedSectionType matches none of the three sections.
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    override fun reqFunc() {
        // Unlike createAdapter, an unmatched selection here is quietly ignored and no request is
        // made.
        getAvailableSections().firstOrNull { it.itemsType == selectedSectionType }?.requestAction?.invoke()
    }
}
