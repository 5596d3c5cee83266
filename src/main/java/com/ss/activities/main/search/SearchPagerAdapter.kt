/*
 * Pager adapter for the search screen's three tabs. Each tab fragment sits behind a Lazy, so it is
 * built on the first getItem and reused after that. pageSelected hands the selected fragment the
 * current searchInfo, and refreshSearchData stores new info and pushes it to every tab.
 */
package com.ss.activities.main.search

import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.mcxiaoke.koi.log.logd
import com.ss.R
import com.ss.common.extensions.getStringFromApp
import com.ss.scenes.base.rv.widget._BaseRecyclerView

private const val TAG = "SearchPagerAdapter"

/**
 * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible tab is resumed, and the others go no
 * further than started.
 */
class SearchPagerAdapter(fm: FragmentManager,
                         val rvInfo: _BaseRecyclerView.RVInfo,
                         var searchInfo: SearchInfoDetails? = null) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    init {
        logd(TAG, "created")
    }

    /**
     * mapOf keeps insertion order, so in getItem and getPageTitle position 0 is SING, 1 is LISTEN
     * and 2 is TAGS.
     */
    private val tabFragmentsList: Map<SearchTabType, Lazy<_BaseSearchTabFragment>> = mapOf(
            Pair(SearchTabType.SING, lazy {
                logd(TAG, "init SingSearchTabFragment")
                SingSearchTabFragment()
            }),
            Pair(SearchTabType.LISTEN, lazy {
                logd(TAG, "init ListenSearchTabFragment")
                ListenSearchTabFragment()
            }),

            Pair(SearchTabType.TAGS, lazy {
                logd(TAG, "init TagsSearchTabFragment")
                TagsSearchTabFragment()
            }))

    enum class SearchTabType(@StringRes val titleRes: Int) {
        SING(R.string.sing),
        LISTEN(R.string.listen),
        TAGS(R.string.tags);

        // Resolved through getStringFromApp on each access rather than cached.
        val stringValue: String get() = getStringFromApp(titleRes)
    }

    /**
     * Positions at or past the map size throw IllegalArgumentException. Otherwise the key list is
     * rebuilt to map the position to its Lazy, and reading value creates the fragment on first
     * use.
     */
    override fun getItem(position: Int): _BaseSearchTabFragment {
        return when {
            (position >= tabFragmentsList.size) -> throw IllegalArgumentException()
            else -> tabFragmentsList.run { get(keys.toList()[position])!!.value }
        }
    }

    override fun getItemPosition(element: Any): Int {
        return tabFragmentsList.toList().indexOfFirst { it.second == element }
    }

    override fun getCount() = tabFragmentsList.size

    override fun getPageTitle(position: Int): String {
        return when {
            (position >= tabFragmentsList.size) -> throw IllegalArgumentException()
            else -> tabFragmentsList.run { keys.toList()[position].stringValue }

        }
    }

    private var lastSelectedPosition: Int = 0

    /**
     * setting search info for the selected page
     */
    fun pageSelected(position: Int) {
        val item = getItem(position)
        logd(TAG, "pageSelected $position $item")
        item.setSearchInfo(searchInfo)

        lastSelectedPosition = position
    }

    /**
     * Reading value on each Lazy creates any tab fragment not yet built, so every tab exists once
     * this runs.
     */
    fun refreshSearchData(searchInfo: SearchInfoDetails) {
        this.searchInfo = searchInfo
        tabFragmentsList.forEach {
            it.value.value.refreshSearch(searchInfo)
        }
    }
}
