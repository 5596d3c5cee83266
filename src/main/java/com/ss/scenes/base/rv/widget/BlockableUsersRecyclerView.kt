/*
 * Lists users for blocking, in one of two modes chosen by isToBlock: every user who could be
 * blocked, or only those already blocked. No default sorter is used, and the view model is scoped
 * to the hosting fragment.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.UserResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.BlockedUsersViewModel
import com.ss.scenes.blocking.manager.UserBlockingManager

class BlockableUsersRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : UsersRecyclerView(context, attrs, defStyleAttr) {

    /**
     * When true, the list shows all users to pick from; when false, only blocked users.
     */
    var isToBlock = false

    /**
     * Null disables the default sort, so only the sorters set from outside apply.
     */
    override val defSorter get() = null as String?

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<UserResponse>? {
        return fragment?.let { ViewModelProviders.of(it)[BlockedUsersViewModel::class.java] }
    }

    override fun reqFunc() {
        // The flag is read on every request, so changing it affects the next page loaded.
        defaultReqFunc(
            { if (isToBlock) BackendManager.getUsers(page, query = query, sorters = sorters) else UserBlockingManager.getBlocked(page, query = query, sorters = sorters) },
            { data: List<UserResponse> -> data })
    }
}
