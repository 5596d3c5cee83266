/*
 * Shows a user's playlists in a profile tab. initContents first sets up the playlists list: its
 * sorter sections with RECENT preselected, a vertical layout, a page size of Constants.LIMIT and
 * the profile user's id. It then starts the list with rvInfo. After that, refreshUserUI writes the
 * list's title from the user's playlist count. The see-more action opens a full ItemsListFragment
 * that carries over whichever sorter is selected in this list at click time.
 */
package com.ss.scenes.user.pager

import com.ss.App
import com.ss.R
import com.ss.common.Constants
import com.ss.scenes.base.BaseFragment
import com.ss.scenes.base.rv.ItemsSorterType
import com.ss.scenes.base.rv.SorterUtils
import com.ss.scenes.base.rv.widget.PlaylistsRecyclerView
import com.ss.scenes.common.ItemsListFragment
import com.ss.scenes.common.model.ItemsListData
import com.ss.scenes.common.model.ItemsType

class UserProfileTabPlaylistsFragment : BaseUserProfileTabFragment() {

    override fun getLayoutRes() = R.layout.fragment_user_profile_tab_playlists

    /**
     * The view is looked up on every call, so this returns null before the fragment's view exists
     * or after it is gone, and each caller then skips its work.
     */
    fun getRvTabPlaylistsMembers(): PlaylistsRecyclerView? = view?.findViewById(R.id.rvTabPlaylistsMembers)

    override fun initContents() {

        initRVs()
        // This runs after initRVs so the title is written to a list that is already configured.
        refreshUserUI()
    }

    private fun initRVs() {
        // The local copy is what the see-more lambda captures, so navigation uses the rvInfo read
        // during setup.
        val rvInfo = rvInfo

        getRvTabPlaylistsMembers()?.apply {

            configureSorters(SorterUtils.getProfilePlaylistsSections(), ItemsSorterType.RECENT)

            initRecyclerView(Constants.VERT, 0, Constants.LIMIT, false, user.id)

            start(rvInfo)

            onSeeMoreClick {
                rvInfo.activity.gotoFragment(
                    ItemsListFragment.newInstance(
                        ItemsListData(
                            itemsType = ItemsType.Playlists,
                            title = "${user.screen_name} - ${ItemsType.Playlists.stringValue}",
                            userId = user.id,
                            selectedSorter = selectedSorter,
                            sortersList = SorterUtils.getProfilePlaylistsSections()
                        ),
                        rvInfo
                    ) as BaseFragment
                )
            }
        }
    }

    override fun refreshUserUI() {

        // A missing stats object or playlist count falls back to 0, so the title still renders
        // with a count of 0.
        val totalItems = user.stats?.playlists ?: 0
        getRvTabPlaylistsMembers()?.itemsListTitle = App.context.getString(R.string.playlists_count, totalItems)
    }
}
