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

    /**
     * Looked up on every access, so it is null whenever the fragment has no view. Every use goes
     * through a safe call.
     */
    val rvTabInnerCircles: UserInnerCirclesSwitchableRecyclerView?
        get() = view?.findViewById(R.id.rvTabInnerCircles)

    override fun initContents() {
        initRV()
    }

    private fun initRV() {
        rvTabInnerCircles?.apply {

            // Only the owned and member-of sections get inner-circle sorters. LAST_UPDATED is
            // passed as the selected type even when the sorter list is null.
            fun initSectionParams(withApiCall: Boolean) {
                configureSorters(
                    data = when (selectedSectionType) {
                        ItemsType.OwnedInnerCircles,
                        ItemsType.MemberOfInnerCircles -> SorterUtils.getDefaultInnerCirclesSorters()
                        else -> null
                    },
                    selectedType = ItemsSorterType.LAST_UPDATED,
                    withApiCall = withApiCall
                )
            }

            // Unlike the favorites tab, a swap only reconfigures the sorters and passes
            // withApiCall = false.
            onSectionSwapped {
                initSectionParams(false)
            }
            initSectionParams(false)

            onSeeMoreClick {
                // With no section selected there is no list type to open, so the click does
                // nothing.
                val selectedSectionTypeCache = selectedSectionType ?: return@onSeeMoreClick
                rvInfo.activity.gotoFragment(
                    ItemsListFragment.newInstance(
                        data = ItemsListData(
                            type = selectedSectionTypeCache,
                            availableSorters = sortersList,
                            selectedSorter = selectedSorter,
                            title = "${user.screen_name} - ${selectedSectionTypeCache.stringValue}",
                            userId = user.id
                        ),
                        rvInfo = rvInfo
                    )
                )
            }
            initRecyclerView(
                adapterType = Constants.VERT,
                preferablePageSize = Constants.LIMIT,
                apiCallOnInit = false,
                userId = user.id
            )
            start(rvInfo)
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_user_profile_tab_inner_circle
    }

}
