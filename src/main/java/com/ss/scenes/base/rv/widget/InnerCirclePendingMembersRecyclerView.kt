/*
 * Lists pending inner circle members. The view model comes from the hosting fragment, and each
 * page of pending invites fetched for the current itemId becomes a list of invited users before
 * the base paging code takes it.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.UserResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.backend.getInnerCirclePendingMembers
import com.ss.common.data.InnerCirclePendingMembersViewModel

class InnerCirclePendingMembersRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : InnerCircleUsersRecyclerView(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<UserResponse>? =
            fragment?.let {
                ViewModelProviders.of(it).get(InnerCirclePendingMembersViewModel::class.java)
            }

    // Pending invites are shown as their invited users; invites without one are skipped.
    override fun reqFunc() {
        // With no itemId, no request is made and the list stays as it is.
        itemId?.let { defaultReqFunc({BackendManager.getInnerCirclePendingMembers(it, page, sorters = sorters, query = query)}, {innerCirclePendingMembers -> innerCirclePendingMembers.mapNotNull { it.invited }})}
    }

    /**
     * The default sort is newest created first, written as a JSON object mapping field to
     * direction.
     */
    override val defSorter: String get() {
        return "{\"created_at\": \"DESC\"}"
    }
}
