/*
 * Badges tab of a user profile. Its list is looked up in the current view, so rvTabBadges is null
 * whenever no view exists.
 */
package com.ss.scenes.user.pager

import com.ss.R
import com.ss.scenes.base.rv.widget.PlaylistsRecyclerView

class UserProfileTabBadgesFragment : BaseUserProfileTabFragment() {

    val rvTabBadges: PlaylistsRecyclerView?
        get() = view?.findViewById(R.id.rvTabBadges)

    override fun initContents() {
        initRV()
    }

    private fun initRV() {}

    override fun getLayoutRes(): Int =
        R.layout.fragment_user_profile_tab_badges
}
