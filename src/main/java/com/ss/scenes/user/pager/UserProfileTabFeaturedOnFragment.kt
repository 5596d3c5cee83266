/*
 * Sets up a user profile tab listing the recordings the user is featured on, ordered by the
 * default sorters with RECENT preselected. initContents configures and starts the list first, then
 * calls refreshUserUI to set its title from the user's stats. See more opens a full
 * ItemsListFragment for the same recordings, keeping the current sorter choice and rvInfo.
 */
package com.ss.scenes.user.pager

import com.ss.App
import com.ss.R
import com.ss.common.Constants
import com.ss.scenes.base.rv.ItemsSorterType
import com.ss.scenes.base.rv.SorterUtils
import com.ss.scenes.base.rv.widget.FeaturedOnRecyclerView
import com.ss.scenes.common.ItemsListFragment
import com.ss.scenes.common.model.ItemsListData
import com.ss.scenes.common.model.ItemsType

class UserProfileTabFeaturedOnFragment : BaseUserProfileTabFragment() {

    val rvTabFeaturedOn: FeaturedOnRecyclerView?
        get() = view?.findViewById(R.id.rvTabFeaturedOn)

    override fun initContents() {
        initRV()
        refreshUserUI()
    }

    private fun initRV() {
        val rvInfo = rvInfo
        rvTabFeaturedOn?.apply {
            // Here sorters are configured before initRecyclerView and start, while the favorites
            // tab configures them after start.
            configureSorters(
                sorters = SorterUtils.getDefaultSorters(),
                selectedSorterType = ItemsSorterType.RECENT
            )
            initRecyclerView(
                orientation = Constants.VERT,
                countLimit = Constants.LIMIT,
                userId = user.id
            )
            start(rvInfo)

            onSeeMoreClick {
                rvInfo.activity.gotoFragment(
                    ItemsListFragment.newInstance(
                        data = ItemsListData(
                            itemsType = ItemsType.UserFeaturedRecordings,
                            sortersList = sortersList,
                            selectedSorter = selectedSorter,
                            title = "${user.screen_name} - ${ItemsType.UserFeaturedRecordings.stringValue}",
                            userId = user.id
                        ),
                        rvInfoInherited = rvInfo
                    )
                )
            }
        }
    }

    override fun refreshUserUI() {
        // A missing stats object and a missing count both become 0, so the title then reads with a
        // count of 0.
        val featuredOn = user.stats?.featured_on ?: 0
        // If the view does not exist yet, the safe call skips this, and the title stays unset
        // until refreshUserUI runs again.
        rvTabFeaturedOn?.itemsListTitle = App.context.getString(R.string.featured_on_count, featuredOn)
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_user_profile_tab_featured_on
    }

}
