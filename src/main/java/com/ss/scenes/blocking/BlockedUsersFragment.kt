/*
 * Hosts the blocked-members list: initContents sets the list's isToBlock to false and starts it
 * with rvInfo, and onUserBlocked reloads it when BlockUserDialog's cancel handler finds this
 * fragment in the foreground.
 */
package com.ss.scenes.blocking

import android.view.ViewGroup
import com.ss.R
import com.ss.common.Constants
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.UsersListenerFragment
import com.ss.scenes.base.rv.widget.BlockableUsersRecyclerView

class BlockedUsersFragment : BaseMainFragment(), UsersListenerFragment {

    /**
     * Looked up from the view on each access, so it is null before the view exists or after it is
     * gone, and every ?. call on it then does nothing.
     */
    val rvBlockedUsers: BlockableUsersRecyclerView? get() = view?.findViewById(R.id.rvBlockedUsers)

    override fun getItemsContainersList(): List<BlockableUsersRecyclerView> = listOfNotNull(rvBlockedUsers)

    override fun inflateToolbar(toolbarContainer: ViewGroup): Boolean {
        inflateLayout(R.layout.toolbar_items_list_search, toolbarContainer)
        return true
    }

    override fun getToolbarTitleRes() = R.string.blocked_members

    override fun initContents() {
        rvBlockedUsers?.apply {
            onItemsFetchListener = getStopRefreshRvListener()
            isToBlock = false
            initRecyclerView(Constants.VERT, heightLimit = false)
            start(this@BlockedUsersFragment.rvInfo)
        }
    }

    // UsersListenerFragment
    override fun onUserBlocked() {
        rvBlockedUsers?.refreshContent(true)
    }

    override fun getLayoutRes(): Int = R.layout.fragment_blocked_users
    override fun getToolbarColor(): Int = R.color.ss_blue_really_dark
}
