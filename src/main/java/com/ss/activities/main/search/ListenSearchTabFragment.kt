/*
 * Fragment for the listen search tab. It names its layout and, in initContents, passes each of
 * three RecyclerView and container pairs to prepareSection with an ItemsType. Only the recordings
 * section takes its ItemsType from the current search info.
 */
package com.ss.activities.main.search

import android.view.View
import com.ss.R
import com.ss.scenes.base.rv.widget.SearchArtistsRecyclerView
import com.ss.scenes.base.rv.widget.SearchRecordingsRecyclerView
import com.ss.scenes.base.rv.widget.SearchUsersRecyclerView
import com.ss.scenes.common.model.ItemsType

/**
 * Search Tab - LISTEN
 */
class ListenSearchTabFragment : _BaseSearchTabFragment() {

    override fun getLayoutRes(): Int = R.layout.fragment_search_tab_listen

    /**
     * Each getter runs findViewById on every access and yields null while the fragment has no
     * view.
     */
    val searchRecordingsRV: SearchRecordingsRecyclerView? get() = view?.findViewById(R.id.searchRecordingsRV)
    val searchRecordingsContainer get() = this.view?.findViewById<View>(R.id.searchRecordingsContainer)

    val searchArtistsRV: SearchArtistsRecyclerView? get() = view?.findViewById(R.id.searchArtistsRV)
    val searchArtistsContainer get() = this.view?.findViewById<View>(R.id.searchArtistsContainer)

    val searchMembersRV: SearchUsersRecyclerView? get() = view?.findViewById(R.id.searchMembersRV)
    val searchMembersContainer get() = this.view?.findViewById<View>(R.id.searchMembersContainer)

    override fun initContents() {
        val searchText = getSearchInfo()?.searchText

        // The order matters because isMyItems wins over searchUserId: isMyItems true with
        // searchUserId 5 gives MyRecordings. Null search info falls through to Recordings.
        prepareSection(searchRecordingsRV, searchRecordingsContainer, when {
            getSearchInfo()?.isMyItems == true -> ItemsType.MyRecordings
            getSearchInfo()?.searchUserId != null -> ItemsType.UserRecordings
            else -> ItemsType.Recordings
        })

        prepareSection(searchArtistsRV, searchArtistsContainer, ItemsType.Artists)
        prepareSection(searchMembersRV, searchMembersContainer, ItemsType.Members)
    }
}
