/*
 * Sets up a user profile tab with a list of inner circles that switches between circles the user
 * owns and circles the user is a member of. Sorters, the swap handler and the see-more handler are
 * all wired up before initRecyclerView and start. initSectionParams applies the inner-circle
 * sorters with LAST_UPDATED preselected, both at setup and on each swap. See more opens the
 * selected section in a full ItemsListFragment, keeping the current sorters and rvInfo.
 */
package com.ss.scenes.user.pager

import com.ss.R
import com.ss.common.Constants
import com.ss.scenes.base.rv.ItemsSorterType
import com.ss.scenes.base.rv.SorterUtils
import com.ss.scenes.base.rv.widget.UserInnerCirclesSwitchableRecyclerView
import com.ss.scenes.common.ItemsListFragment
import com.ss.scenes.common.model.ItemsListData
import com.ss.scenes.common.model.ItemsType

class UserProfileTabInnerCircleFragment : BaseUserProfileTabFragment() {

    val rvTabInnerCircles: UserInnerCirclesSwitchableRecyclerView?
        get() = view?.findViewById(R.id.rvTabInnerCircles)

    override fun initContents() {
        initRV()
    }

    private fun initRV() {
        val rvInfo = rvInfo
        rvTabInnerCircles?.apply {

            // Only the two inner-circle sections get sorters and any other section gets null, yet
            // LAST_UPDATED is passed as the selected type in every case.
            fun initSectionParams(withApiCall: Boolean) {
                configureSorters(
                    sorters = when (selectedSectionType) {
                        ItemsType.OwnedInnerCircles,
                        ItemsType.MemberOfInnerCircles -> SorterUtils.getDefaultInnerCirclesSorters()
                        else -> null
                    },
                    selectedSorterType = ItemsSorterType.LAST_UPDATED,
                    isRefresh = withApiCall
                )
            }

            // Unlike the favorites tab, a swap passes withApiCall = false, so a sorter kept in the
            // view model wins.
            onSectionSwapped {
                initSectionParams(false)
            }
            initSectionParams(false)

            onSeeMoreClick {
                // A null section leaves nothing to open, so the click does nothing.
                val selectedSectionTypeCache = selectedSectionType ?: return@onSeeMoreClick
                rvInfo.activity.gotoFragment(
                    ItemsListFragment.newInstance(
                        data = ItemsListData(
                            itemsType = selectedSectionTypeCache,
                            sortersList = sortersList,
                            selectedSorter = selectedSorter,
                            title = "${user.screen_name} - ${selectedSectionTypeCache.stringValue}",
                            userId = user.id
                        ),
                        rvInfoInherited = rvInfo
                    )
                )
            }
            // Called only after sorters and handlers are set up, the reverse of the order the
            // favorites tab uses.
            initRecyclerView(
                orientation = Constants.VERT,
                countLimit = Constants.LIMIT,
                userId = user.id
            )
            start(rvInfo)
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_user_profile_tab_inner_circle
    }

}
