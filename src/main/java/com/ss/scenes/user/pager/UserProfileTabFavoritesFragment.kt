/*
 * Sets up a user profile tab that shows the user's favorites in a list that can switch between
 * sections. initContents builds the list once the view exists. It binds the list to the user id
 * and starts it with the shared rvInfo. It then hooks a fetch listener that retitles the list, a
 * see-more handler that opens a full ItemsListFragment, and a section-swap handler.
 * initSectionParams gives each section its own empty-list text and sorter set, running once at
 * setup and again on every swap.
 */
package com.ss.scenes.user.pager

import com.ss.R
import com.ss.common.Constants
import com.ss.scenes.base.rv.SorterUtils
import com.ss.scenes.base.rv.widget.FavoriteItemsSwitchableRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.common.ItemsListFragment
import com.ss.scenes.common.model.ItemsListData
import com.ss.scenes.common.model.ItemsType

class UserProfileTabFavoritesFragment : BaseUserProfileTabFragment() {

    /**
     * Looked up from the current view on each access, so it is null before the view exists or
     * after it is destroyed, and then initRVs configures nothing.
     */
    val rvTabFavoriteItems: FavoriteItemsSwitchableRecyclerView?
        get() = view?.findViewById(R.id.rvTabFavoriteItems)

    override fun initContents() {
        initRVs()
    }

    private fun initRVs() {
        // Copied into a local so that the lambdas below capture this one value instead of reading
        // the property each time they run.
        val rvInfo = rvInfo
        rvTabFavoriteItems?.apply {

            isCurrentUser = false
            initRecyclerView(
                orientation = Constants.VERT,
                countLimit = Constants.LIMIT,
                userId = user.id
            )
            start(rvInfo)
            onItemsFetchListener = object : _BaseRecyclerView.ItemsFetchListener {
                override fun onFetch(itemsCount: Int, fullyLoaded: Boolean) {
                    // Rebuilt after every fetch from the selected section's label and the widget's
                    // total, e.g. a section labelled Favorite Songs holding 12 items gives
                    // "Favorite Songs (12)".
                    itemsListTitle = "${selectedSectionType?.stringValue} (${total})"
                }
            }

            onSeeMoreClick {
                // With no section selected there is nothing to open, so the click is ignored.
                val selectedSectionTypeCache = selectedSectionType ?: return@onSeeMoreClick
                // The opened list inherits rvInfo, the current sorters and the selected sorter, so
                // it starts with the same ordering; its title joins the user's screen name and the
                // section label with " - ".
                rvInfo.activity.gotoFragment(
                    ItemsListFragment.newInstance(
                        data = ItemsListData(
                            itemsType = selectedSectionTypeCache,
                            sortersList = sortersList,
                            selectedSorter = selectedSorter,
                            null,
                            null,
                            null,
                            title = "${user.screen_name} - ${selectedSectionTypeCache.stringValue}",
                            userId = user.id,
                            null,
                            null,
                            false,
                            false,
                            true
                        ),
                        rvInfoInherited = rvInfo
                    )
                )
            }

            fun initSectionParams(withApiCall: Boolean) {
                // Someone viewing another user's profile always gets the generic empty text. Only
                // the profile owner sees a section-specific message, and any section not listed
                // here falls back to the generic one.
                noItemsText = getString(
                        when {
                            !user.isCurrent() -> R.string.items_list_none_yet
                            else -> when (selectedSectionType) {
                                ItemsType.FavoriteMembers -> R.string.items_list_no_favorite_members
                                ItemsType.FavoriteRecordings -> R.string.items_list_no_favorite_recordings
                                ItemsType.FavoritePlaylists -> R.string.items_list_no_favorite_playlists
                                ItemsType.FavoriteArtists -> R.string.items_list_no_favorite_artists
                                ItemsType.FavoriteSongs -> R.string.items_list_no_favorite_songs
                                else -> R.string.items_list_none_yet
                            }
                        }
                    )
                // Sections other than these five get null sorters, which also makes the
                // preselected sorter type below null.
                val sorters = when (selectedSectionType) {
                    ItemsType.FavoriteMembers -> SorterUtils.getFavoriteMembersSorters()
                    ItemsType.FavoriteRecordings -> SorterUtils.getFavoriteRecordingsSorters()
                    ItemsType.FavoritePlaylists -> SorterUtils.getDefaultPlaylistsSections()
                    ItemsType.FavoriteArtists -> SorterUtils.getFavoriteArtistsSorters()
                    ItemsType.FavoriteSongs -> SorterUtils.getFavoriteSongsSorters()
                    else -> null
                }
                // The first available sorter is preselected
                configureSorters(
                    sorters = sorters,
                    selectedSorterType = sorters?.firstOrNull()?.type,
                    isRefresh = withApiCall
                )
            }

            // A swap passes true so the new section starts on its own first sorter. The first
            // setup passes false, so a sorter kept in the view model wins.
            onSectionSwapped {
                initSectionParams(true)
            }
            initSectionParams(false)
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_user_profile_tab_favorites
    }

}
