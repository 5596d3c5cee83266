/*
 * Duets-and-jams tab of a user profile. On content init it sets up the tab's list with the default
 * sorters, sorted by most recent, ten items for this user, then starts the list and wires See More
 * to open a full list screen. It then titles the list with the user's jam count. Every step goes
 * through a view lookup, so nothing happens when the view is absent.
 */
package com.ss.scenes.user.pager

import com.ss.App
import com.ss.R
import com.ss.common.Constants
import com.ss.scenes.base.rv.ItemsSorterType
import com.ss.scenes.base.rv.SorterUtils
import com.ss.scenes.base.rv.widget.UserDuetsAndJamsRecyclerView
import com.ss.scenes.common.ItemsListFragment
import com.ss.scenes.common.model.ItemsListData
import com.ss.scenes.common.model.ItemsType

class UserProfileTabDuetsAndJamsFragment : BaseUserProfileTabFragment() {

    val rvUserTabDuetsAndJams: UserDuetsAndJamsRecyclerView?
        get() = view?.findViewById(R.id.rvUserTabDuetsAndJams)

    override fun initContents() {
        initRVs()
        refreshUserUI()
    }

    private fun initRVs() {
        // Copied to a local so that the name inside apply refers to the fragment's value.
        val rvInfo = rvInfo
        rvUserTabDuetsAndJams?.apply {
            isDetailedUI = true
            configureSorters(SorterUtils.getDefaultSorters(), ItemsSorterType.RECENT)

            initRecyclerView(
                Constants.VERT, countLimit = 10,
                userId = user.id
            )

            start(rvInfo)

            // selectedSorter is read when the click happens, so the full list opens with the sort
            // currently chosen here.
            onSeeMoreClick {
                rvInfo.activity.gotoFragment(
                    ItemsListFragment.newInstance(
                        ItemsListData(
                            itemsType = ItemsType.UserDuetsAndJams,
                            sortersList = SorterUtils.getDefaultSorters(),
                            selectedSorter = selectedSorter,
                            userId = user.id,
                            title = "${user.screen_name} - ${ItemsType.UserDuetsAndJams.stringValue}"
                        ), rvInfo
                    )
                )
            }
        }
    }

    override fun refreshUserUI() {
        // Missing stats count as zero, so the title still formats, for example showing 0 rather
        // than failing.
        val duetsAndJams = user.stats?.jams ?: 0

        rvUserTabDuetsAndJams?.itemsListTitle = App.context.getString(R.string.duets_and_jams_count, duetsAndJams)
    }

    override fun getLayoutRes(): Int =
        R.layout.fragment_user_profile_tab_duets_and_jams
}
