/*
 * Builds the Listen tab from eight recycler widgets declared in its layout, each set up once in
 * initContents with a direction, an optional sorter and an item limit, then started with one
 * shared RVInfo. That RVInfo comes from the base class with the listen-tab bit added, and every
 * see-more or item click hands it on to the next screen through its activity. Each widget is
 * looked up fresh from the current view, so any of them can be null, and a null widget's whole
 * setup block is skipped by the safe call. getItemsContainersList gives the base class the widgets
 * that are present.
 */
package com.ss.scenes.listen

import android.view.ViewGroup
import com.ss.R
import com.ss.common.Constants
import com.ss.common.extensions.getStringFromApp
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.rv.ItemsSorterType
import com.ss.scenes.base.rv.SorterUtils
import com.ss.scenes.base.rv.widget.ByInnerCirclesRecordingsRecyclerView
import com.ss.scenes.base.rv.widget.CompletedDuetsRecyclerView
import com.ss.scenes.base.rv.widget.FeaturedRecordingsRecyclerView
import com.ss.scenes.base.rv.widget.GenresRecyclerView
import com.ss.scenes.base.rv.widget.JamsRecordingsRecyclerView
import com.ss.scenes.base.rv.widget.RecentUsersRecordingsRecyclerView
import com.ss.scenes.base.rv.widget.RecordingsRecyclerView
import com.ss.scenes.base.rv.widget.UserRecordingsSwitchableRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.common.GenreClickedFragment
import com.ss.scenes.common.ItemsListFragment
import com.ss.scenes.common.model.ItemsListData
import com.ss.scenes.common.model.ItemsType
import com.ss.common.backend.api.GenreResponse

class ListenFragment : BaseMainFragment() {

    /**
     * These getters call findViewById on every access and cache nothing, so they return null
     * before the view is created or after it is destroyed.
     */
    val rvRecentlyRecordings: RecordingsRecyclerView? get() = view?.findViewById(R.id.rvRecentlyRecordings)
    val rvFeaturedRecordings: FeaturedRecordingsRecyclerView? get() = view?.findViewById(R.id.rvFeaturedRecordings)
    val rvByFavoriteMembersRecordings: UserRecordingsSwitchableRecyclerView? get() = view?.findViewById(R.id.rvByFavoriteMembersRecordings)
    val rvByInnerCirclesRecordings: ByInnerCirclesRecordingsRecyclerView? get() = view?.findViewById(R.id.rvByInnerCirclesRecordings)
    val rvNewMemberRecordings: RecentUsersRecordingsRecyclerView? get() = view?.findViewById(R.id.rvNewMemberRecordings)

    val rvListenGenres: GenresRecyclerView? get() = view?.findViewById(R.id.rvListenGenres)
    val rvListenJams: JamsRecordingsRecyclerView? get() = view?.findViewById(R.id.rvListenJams)
    val rvCompletedDuets: CompletedDuetsRecyclerView? get() = view?.findViewById(R.id.rvCompletedDuets)

    override fun getLayoutRes(): Int = R.layout.fragment_listen

    /**
     * The bitwise or keeps whatever bits the base class already set in flag and adds the
     * FROM_LISTEN_TAB bit on top.
     */
    override fun generateRVInfo(): _BaseRecyclerView.RVInfo = super.generateRVInfo().apply {
        flag = flag or Constants.FROM_LISTEN_TAB
    }

    /**
     * Inflates the notifications variant of the main toolbar into the given container, then
     * returns true.
     */
    override fun inflateToolbar(toolbarContainer: ViewGroup): Boolean {
        inflateLayout(R.layout.toolbar_main_fragment_notifications, toolbarContainer)
        return true
    }

    override fun getToolbarTitleRes() = R.string.listen

    /**
     * listOfNotNull drops any widget missing from the view. The explicit type argument makes the
     * differently typed widgets share one list type, in declaration order.
     */
    override fun getItemsContainersList(): List<_BaseRecyclerView<*>> = listOfNotNull<_BaseRecyclerView<*>>(
        rvRecentlyRecordings,
        rvFeaturedRecordings,
        rvByFavoriteMembersRecordings,
        rvByInnerCirclesRecordings,
        rvNewMemberRecordings,
        rvListenGenres,
        rvListenJams,
        rvCompletedDuets
    )

    override fun initContents() {
        // Reading rvInfo once into a local makes every block and click lambda below use this same
        // value. A local name also wins over any same-named member of the apply receivers.
        val rvInfo = rvInfo

        rvRecentlyRecordings?.apply {
            isDetailedUI = true
            // Of all the widgets, only this one gets getStopRefreshRvListener as its fetch
            // listener.
            onItemsFetchListener = getStopRefreshRvListener()
            // In each block, sorters and initRecyclerView are set before start, so the settings
            // are in place when start runs with rvInfo.
            configureSorters(SorterUtils.getDefaultSorters(), ItemsSorterType.RECENT)
            initRecyclerView(Constants.HORZ, countLimit = Constants.LIMIT)
            start(rvInfo)

            // selectedSorter is read when the click happens, so the full list opens with the
            // user's current choice, RECENT if they never changed it. The full list offers the
            // see-more sorter set instead of the default one.
            onSeeMoreClick {
                rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(ItemsListData(
                    itemsType = ItemsType.Recordings,
                    sortersList = SorterUtils.getDefaultUserSeeMoreSorters(),
                    selectedSorter = selectedSorter,
                    title = getStringFromApp(R.string.recently_recorded)
                ), rvInfo))
            }
        }

        // No sorters are configured here, so its see-more passes only the item type and title.
        rvFeaturedRecordings?.apply {
            isDetailedUI = true
            initRecyclerView(Constants.HORZ, countLimit = Constants.LIMIT)
            start(rvInfo)

            onSeeMoreClick {
                rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(ItemsListData(
                    itemsType = ItemsType.FeaturedRecordings,
                    title = ItemsType.FeaturedRecordings.stringValue
                ), rvInfo))
            }
        }

        rvByFavoriteMembersRecordings?.apply {
            isDetailedUI = true
            configureSorters(SorterUtils.getDefaultSorters(), ItemsSorterType.RECENT)
            initRecyclerView(Constants.HORZ, countLimit = Constants.LIMIT)
            start(rvInfo)

            onSeeMoreClick {
                // When no section is selected, the click returns and nothing opens. Otherwise the
                // section decides both the item type and the title of the full list.
                val sectionType = selectedSectionType ?: return@onSeeMoreClick
                rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(ItemsListData(
                    itemsType = sectionType,
                    sortersList = SorterUtils.getDefaultUserSeeMoreSorters(),
                    selectedSorter = selectedSorter,
                    title = sectionType.stringValue
                ), rvInfo))
            }
        }

        rvByInnerCirclesRecordings?.apply {
            isDetailedUI = true
            configureSorters(SorterUtils.getDefaultSorters(), ItemsSorterType.RECENT)
            initRecyclerView(Constants.HORZ, countLimit = Constants.LIMIT)
            start(rvInfo)

            onSeeMoreClick {
                rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(ItemsListData(
                    itemsType = ItemsType.ByInnerCirclesRecordings,
                    sortersList = SorterUtils.getDefaultUserSeeMoreSorters(),
                    selectedSorter = selectedSorter,
                    title = ItemsType.ByInnerCirclesRecordings.stringValue
                ), rvInfo))
            }
        }

        rvNewMemberRecordings?.apply {
            isDetailedUI = true
            configureSorters(SorterUtils.getDefaultSorters(), ItemsSorterType.RECENT)
            initRecyclerView(Constants.HORZ, countLimit = Constants.LIMIT)
            start(rvInfo)

            onSeeMoreClick {
                rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(ItemsListData(
                    itemsType = ItemsType.RecentUserRecordings,
                    sortersList = SorterUtils.getDefaultUserSeeMoreSorters(),
                    selectedSorter = selectedSorter,
                    title = ItemsType.RecentUserRecordings.stringValue
                ), rvInfo))
            }
        }

        rvListenGenres?.apply {
            // Genres are horizontal with no countLimit and turn off selection. A tap is handled by
            // the listener below, not by marking the item.
            isSelectable = false
            initRecyclerView(Constants.HORZ)
            start(rvInfo)

            // Tapping a genre opens GenreClickedFragment for that genre, with true as the second
            // argument.
            onItemsInteractionListener = object : _BaseRecyclerView.ItemsInteractionListener<GenreResponse> {
                override fun onItemSelected(item: GenreResponse) {
                    rvInfo.activity.gotoFragment(GenreClickedFragment.newInstance(rvInfo, true, item))
                }
            }

            onSeeMoreClick {
                // See more opens the same screen with the first loaded item. It passes null when
                // no items are loaded or when the first item is not a GenreResponse.
                rvInfo.activity.gotoFragment(GenreClickedFragment.newInstance(rvInfo, true, items.firstOrNull() as? GenreResponse))
            }
        }

        rvListenJams?.apply {
            // Jams are shown vertically and start sorted by POPULARITY instead of RECENT.
            configureSorters(SorterUtils.getDefaultSorters(), ItemsSorterType.POPULARITY)
            // See more shows once 5 items are loaded; the full list is reached through it.
            initRecyclerView(Constants.VERT, countLimit = 5)
            start(rvInfo)

            onSeeMoreClick {
                rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(ItemsListData(
                    itemsType = ItemsType.Jams,
                    sortersList = SorterUtils.getDefaultUserSeeMoreSorters(),
                    selectedSorter = selectedSorter,
                    title = ItemsType.Jams.stringValue
                ), rvInfo))
            }
        }

        rvCompletedDuets?.apply {
            configureSorters(SorterUtils.getDefaultSorters(), ItemsSorterType.POPULARITY)
            // Same see-more threshold as the jams list, also sorted by popularity at first.
            initRecyclerView(Constants.VERT, countLimit = 5)
            start(rvInfo)

            onSeeMoreClick {
                // The title comes from a string resource rather than the item type's stringValue.
                rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(ItemsListData(
                    itemsType = ItemsType.CompletedDuets,
                    sortersList = SorterUtils.getDefaultUserSeeMoreSorters(),
                    selectedSorter = selectedSorter,
                    title = getStringFromApp(R.string.duets)
                ), rvInfo))
            }
        }
    }

}
