/*
 * Fragment for the sing search tab. It names its layout and, in initContents, passes the songs,
 * artists and members RecyclerViews with their containers to prepareSection.
 */
package com.ss.activities.main.search

import android.view.View
import com.ss.R
import com.ss.scenes.base.rv.widget.SearchArtistsRecyclerView
import com.ss.scenes.base.rv.widget.SearchSongsRecyclerView
import com.ss.scenes.base.rv.widget.SearchUsersRecyclerView
import com.ss.scenes.common.model.ItemsType

/**
 * Search Tab - SING
 */
class SingSearchTabFragment : _BaseSearchTabFragment() {

    /**
     * These getters call findViewById on each access and return null when the fragment has no
     * view.
     */
    val searchSongsRV: SearchSongsRecyclerView? get() = view?.findViewById(R.id.searchSongsRV)
    val searchSongsContainer get() = this.view?.findViewById<View>(R.id.searchSongsContainer)

    val searchArtistsRV: SearchArtistsRecyclerView? get() = view?.findViewById(R.id.searchArtistsRV)
    val searchArtistsContainer get() = this.view?.findViewById<View>(R.id.searchArtistsContainer)

    val searchMembersRV: SearchUsersRecyclerView? get() = view?.findViewById(R.id.searchMembersRV)
    val searchMembersContainer get() = this.view?.findViewById<View>(R.id.searchMembersContainer)

    override fun getLayoutRes(): Int = R.layout.fragment_search_tab_sing

    override fun initContents() {
        val searchText = getSearchInfo()?.searchText

        // Unlike the listen tab, the first section's ItemsType is fixed to Songs and does not
        // depend on the search info's flags or user id.
        prepareSection(searchSongsRV, searchSongsContainer, ItemsType.Songs)
        prepareSection(searchArtistsRV, searchArtistsContainer, ItemsType.Artists)
        prepareSection(searchMembersRV, searchMembersContainer, ItemsType.Members)

    }

}
