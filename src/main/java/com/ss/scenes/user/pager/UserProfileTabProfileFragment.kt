/*
 * Builds a user's profile tab from four parts: a bio block, three five-item preview lists
 * (recordings, duets and jams, fans), a contests block whose visibility depends on a preference
 * flag, and a row of stat counters. initContents sets up the bio, the lists and the counters, then
 * fills the list titles. refreshUserUI repeats only the text work: bio, counters and titles. The
 * lists are therefore configured and started once per initContents, not on each user refresh.
 * Every view is found by id on each call and handled null-safely, so any step is a no-op while the
 * fragment has no view.
 */
package com.ss.scenes.user.pager

import android.view.View
import android.widget.TextView
import com.ss.App
import com.ss.R
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.extensions.countUserInfo
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.BaseFragment
import com.ss.scenes.base.rv.ItemsSorterType
import com.ss.scenes.base.rv.SorterUtils
import com.ss.scenes.base.rv.widget.ProfileFansVertRecyclerView
import com.ss.scenes.base.rv.widget.ProfileRecordingsRecyclerView
import com.ss.scenes.base.rv.widget.ProfileUserDuetsAndJamsRecyclerView
import com.ss.scenes.common.ItemsListFragment
import com.ss.scenes.common.model.ItemsListData
import com.ss.scenes.common.model.ItemsType

class UserProfileTabProfileFragment : BaseUserProfileTabFragment() {

    override fun getLayoutRes() = R.layout.fragment_user_profile_tab_profile

    /**
     * Each getter calls findViewById every time and returns null when the fragment has no view,
     * which is why every use goes through ?. calls.
     */
    fun getRvUserRecordings(): ProfileRecordingsRecyclerView? = view?.findViewById(R.id.rvUserRecordings)
    fun getRvUserDuetsAndJams(): ProfileUserDuetsAndJamsRecyclerView? = view?.findViewById(R.id.rvUserDuetsAndJams)
    fun getRvFansMembers(): ProfileFansVertRecyclerView? = view?.findViewById(R.id.rvFansMembers)

    fun getUserAboutContent(): View? = view?.findViewById(R.id.userAboutContent)
    fun getUserAboutText(): TextView? = view?.findViewById(R.id.userAboutText)

    fun getContestsContent(): View? = view?.findViewById(R.id.contestsContent)

    fun getUserInfoFans(): TextView? = view?.findViewById(R.id.userInfoFans)
    fun getUserInfoRecordings(): TextView? = view?.findViewById(R.id.userInfoRecordings)
    fun getUserInfoPlaylists(): TextView? = view?.findViewById(R.id.userInfoPlaylists)
    fun getUserInfoBadges(): TextView? = view?.findViewById(R.id.userInfoBadges)
    fun getUserInfoSnapReceived(): TextView? = view?.findViewById(R.id.userInfoSnapReceived)

    override fun initContents() {

        initUserInfoContent()
        initRVs()
        initInfoSection()

        // Titles are set after initRVs so they land on lists that have already been configured and
        // started.
        refreshSections()
    }

    /**
     * initRVs is left out here, so a user refresh updates texts and titles but does not
     * reconfigure or restart the three lists.
     */
    override fun refreshUserUI() {

        initUserInfoContent()
        initInfoSection()

        refreshSections()
    }

    private fun refreshSections() {

        // Each title uses the matching stats field. It falls back to 0 when either the stats
        // object or the field is null, for example giving a fans title with a count of 0.
        getRvUserRecordings()?.apply {

            val totalItems = user.stats?.recordings ?: 0
            itemsListTitle = "${App.context.getString(R.string.recordings_count, totalItems)}"
        }
        getRvUserDuetsAndJams()?.apply {

            val totalItems = user.stats?.jams ?: 0
            itemsListTitle = "${App.context.getString(R.string.duets_and_jams_count, totalItems)}"
        }
        getRvFansMembers()?.apply {

            val totalItems = user.stats?.fans ?: 0
            itemsListTitle = "${App.context.getString(R.string.fans_count, totalItems)}"
        }
    }

    private fun initUserInfoContent() {

        // The block is hidden for a null, empty or whitespace-only bio, but the text is assigned
        // either way.
        getUserAboutContent()?.showOrHide(user.bio?.isNotBlank() == true)
        getUserAboutText()?.text = user.bio
    }

    private fun initRVs() {
        // This local value is what the three see-more lambdas capture, so they navigate with the
        // rvInfo read here.
        val rvInfo = rvInfo

        getRvUserRecordings()?.apply {

            isDetailedUI = true

            configureSorters(SorterUtils.getDefaultSorters(), ItemsSorterType.RECENT)

            // The preview shows 5 items per page. The full list reached through see-more is where
            // the user browses the rest.
            initRecyclerView(Constants.VERT, 0, 5, false, user.id)

            start(rvInfo)

            onSeeMoreClick {
                // The full list keeps the preview's selected sorter and is opened with
                // isCurrentUser false.
                rvInfo.activity.gotoFragment(
                    ItemsListFragment.newInstance(
                        ItemsListData(
                            itemsType = ItemsType.UserRecordings,
                            title = "${user.screen_name} - Recordings",
                            userId = user.id,
                            selectedSorter = selectedSorter,
                            sortersList = SorterUtils.getDefaultSorters(),
                            isCurrentUser = false
                        ),
                        rvInfo
                    ) as BaseFragment
                )
            }

            // The empty-state message names the profile user by screen name.
            noItemsText = getString(
                    R.string.items_list_user_has_no_recordings,
                    user.screen_name
                )
        }

        // The contests block is visible only while alpha1FeaturesDisabled is false.
        getContestsContent()?.showOrHide(!Pref.alpha1FeaturesDisabled)

        // The flag is read here, but the sections below are set up either way
        Pref.alpha1FeaturesDisabled

        getRvUserDuetsAndJams()?.apply {

            isDetailedUI = true

            configureSorters(SorterUtils.getDefaultSorters(), ItemsSorterType.RECENT)

            initRecyclerView(Constants.VERT, 0, 5, false, user.id)

            start(rvInfo)

            onSeeMoreClick {
                rvInfo.activity.gotoFragment(
                    ItemsListFragment.newInstance(
                        ItemsListData(
                            itemsType = ItemsType.UserDuetsAndJams,
                            title = "${user.screen_name} - ${ItemsType.UserDuetsAndJams.stringValue}",
                            userId = user.id,
                            selectedSorter = selectedSorter,
                            sortersList = SorterUtils.getDefaultSorters(),
                            isCurrentUser = false
                        ),
                        rvInfo
                    ) as BaseFragment
                )
            }
        }

        getRvFansMembers()?.apply {

            // Fans are sorted alphabetically by default from the favorite-members sorters. The
            // same sorter list is passed to the full list, so the selected sorter stays valid
            // there.
            hasStatusUI = true

            configureSorters(SorterUtils.getFavoriteMembersSorters(), ItemsSorterType.ALPHABETICAL_USER)

            initRecyclerView(Constants.VERT, 0, 5, false, user.id)

            start(rvInfo)

            onSeeMoreClick {
                // Unlike the other two lists, the full fans list keeps the default isCurrentUser.
                rvInfo.activity.gotoFragment(
                    ItemsListFragment.newInstance(
                        ItemsListData(
                            itemsType = ItemsType.Fans,
                            title = "${user.screen_name} - ${ItemsType.Fans.stringValue}",
                            userId = user.id,
                            selectedSorter = selectedSorter,
                            sortersList = SorterUtils.getFavoriteMembersSorters()
                        ),
                        rvInfo
                    ) as BaseFragment
                )
            }
        }
    }

    private fun initInfoSection() {

        // countUserInfo receives a nullable count, so a missing stats object passes null to it
        // rather than 0.
        getUserInfoFans()?.text = user.stats?.fans.countUserInfo()
        getUserInfoRecordings()?.text = user.stats?.recordings.countUserInfo()
        getUserInfoPlaylists()?.text = user.stats?.playlists.countUserInfo()
        getUserInfoBadges()?.text = user.stats?.badges.countUserInfo()
        getUserInfoSnapReceived()?.text = user.stats?.snap_received.countUserInfo()
    }
}
