/*
 * Fans tab of a user profile. It sets up the fans list with the member sorters, alphabetical by
 * default, a limit of Constants.LIMIT and status display, then starts the list and routes See More
 * to a full fans list. Afterwards it titles the list with the fan count.
 */
package com.ss.scenes.user.pager

import com.ss.App
import com.ss.R
import com.ss.common.Constants
import com.ss.scenes.base.rv.ItemsSorterType
import com.ss.scenes.base.rv.SorterUtils
import com.ss.scenes.base.rv.widget.FansVertRecyclerView
import com.ss.scenes.common.ItemsListFragment
import com.ss.scenes.common.model.ItemsListData
import com.ss.scenes.common.model.ItemsType

class UserProfileTabFansFragment : BaseUserProfileTabFragment() {


    val rvTabFansMembers: FansVertRecyclerView?
        get() = view?.findViewById(R.id.rvTabFansMembers)

    override fun initContents() {
        initRVs()
        refreshUserUI()
    }

    private fun initRVs() {
        // Kept in a local so the apply block and the click lambda use the fragment's rvInfo.
        val rvInfo = rvInfo
        rvTabFansMembers?.apply {
            hasStatusUI = true

            configureSorters(SorterUtils.getFavoriteMembersSorters(), ItemsSorterType.ALPHABETICAL_USER)

            initRecyclerView(
                Constants.VERT, countLimit = Constants.LIMIT,
                userId = user.id
            )

            start(rvInfo)

            // The chosen sorter is read when the click happens, not when the handler is set.
            onSeeMoreClick {
                rvInfo.activity.gotoFragment(
                    ItemsListFragment.newInstance(
                        ItemsListData(
                            itemsType = ItemsType.Fans,
                            sortersList = SorterUtils.getFavoriteMembersSorters(),
                            selectedSorter = selectedSorter,
                            userId = user.id,
                            title = "${user.screen_name} - ${ItemsType.Fans.stringValue}"
                        ), rvInfo
                    )
                )
            }
        }
    }

    override fun refreshUserUI() {
        // Missing stats count as zero, so the title shows 0 fans rather than failing.
        val tabFansCount = user.stats?.fans ?: 0

        rvTabFansMembers?.itemsListTitle = App.context.getString(R.string.fans_count, tabFansCount)
    }

    override fun getLayoutRes(): Int =
        R.layout.fragment_user_profile_tab_fans
}
