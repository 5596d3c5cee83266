package com.ss.activities.main.search

import android.os.Bundle
import android.view.View
import com.ss.activities.base.BaseActivity
import com.ss.activities.main.MainActivity
import com.ss.common.Constants
import com.ss.scenes.base.BaseFragment
import com.ss.scenes.base.rv.widget.RecordingsRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.common.ItemsListFragment
import com.ss.scenes.common.model.ItemsListData
import com.ss.scenes.common.model.ItemsType

/**
 * Rows shown per section before "see more" opens the full list.
 */
private const val SEARCH_TAB_ITEMS_LIMIT = 4

/**
 * A page of the search panel: sections of results for the current search, each a list with a
 * "see more" that opens the whole list.
 */
abstract class _BaseSearchTabFragment : BaseFragment() {

    private var currentSearchInfo: SearchInfoDetails? = null

    fun getSearchInfo(): SearchInfoDetails? = currentSearchInfo

    fun setSearchInfo(searchInfo: SearchInfoDetails?) {
        currentSearchInfo = searchInfo
    }

    /**
     * Fills the sections from the current search info; runs when the view is created and on every
     * new search while it exists.
     */
    abstract fun initContents()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initContents()
    }

    /**
     * Kept for a page that has no view yet; it shows the results once its view is created.
     */
    fun refreshSearch(searchInfo: SearchInfoDetails) {
        setSearchInfo(searchInfo)
        if (view != null) initContents()
    }

    /**
     * Shows [container] and loads [rv] with the results of [itemsType] for the search, or hides
     * the container while there is nothing to search for.
     */
    protected fun prepareSection(rv: _BaseRecyclerView<*>?, container: View?, itemsType: ItemsType) {
        rv ?: return
        val searchInfo = getSearchInfo()
        val isTagsSection = itemsType == ItemsType.TagsRecordings || itemsType == ItemsType.MyTagsRecordings ||
                itemsType == ItemsType.UserTagsRecordings || itemsType == ItemsType.TagsMbThreads
        val searchText = if (isTagsSection) searchInfo?.tagRecordingsSearchText else searchInfo?.searchText
        if (searchInfo == null || searchText.isNullOrBlank()) {
            container?.visibility = View.GONE
            return
        }
        container?.visibility = View.VISIBLE

        val query = when (itemsType) {
            ItemsType.Songs -> searchInfo.songsQuery
            ItemsType.Recordings, ItemsType.UserRecordings, ItemsType.MyRecordings -> searchInfo.recordingsQuery
            ItemsType.Artists -> searchInfo.artistsQuery
            ItemsType.Members -> searchInfo.membersQuery
            ItemsType.Genres -> searchInfo.genresQuery
            ItemsType.OpenDuets -> searchInfo.openDuetsQuery
            else -> null
        }

        // Each search loads afresh rather than from a cache of the screen below.
        rv.haveViewModel = false
        // Results act as on the screen the search was opened from (a song found from Listen lists its recordings).
        (activity as? MainActivity)?.rvSearchInfo?.let { rvInfo.flag = it.flag }
        (rv as? RecordingsRecyclerView)?.isMyRecordings = searchInfo.isMyItems
        rv.itemId = searchInfo.searchItemId
        rv.initRecyclerView(Constants.VERT, countLimit = SEARCH_TAB_ITEMS_LIMIT, heightLimit = false,
                userId = searchInfo.searchUserId ?: 0, isSearchResultContainer = true)
        rv.start(rvInfo, query, if (isTagsSection) searchText else null)
        rv.onSeeMoreClick {
            (activity as? BaseActivity)?.gotoFragment(ItemsListFragment.newInstance(
                    ItemsListData(itemsType, query = query, searchText = searchText,
                            userId = searchInfo.searchUserId, itemId = searchInfo.searchItemId,
                            isSearchResultContainer = true),
                    rvInfo))
        }
    }
}
