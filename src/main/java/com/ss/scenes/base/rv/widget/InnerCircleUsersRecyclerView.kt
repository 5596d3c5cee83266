/*
 * Lists inner circle members, either from locally supplied items or by paging them from the
 * backend through the inherited defaultReqFunc. Its list state lives in a fragment-scoped
 * InnerCircleUsersViewModel.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.UserResponse
import com.ss.common.backend.getInnerCircleMembers
import com.ss.common.data.BaseViewModel
import com.ss.common.data.InnerCircleUsersViewModel

open class InnerCircleUsersRecyclerView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : UsersRecyclerView(context, attrs, defStyleAttr) {

    var isOwner = false

    /**
     * Returns null when no fragment is given; otherwise the view model is scoped to that fragment.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<UserResponse>? {
        return fragment?.let { ViewModelProviders.of(it).get(InnerCircleUsersViewModel::class.java) }
    }

    override fun reqFunc() {
        // Once fullyLoaded is set, later calls return without adding items or starting requests.
        if (fullyLoaded) {
            return
        }
        if (isLocalItemsMode) {
            // Local items are added in one pass and the list is marked fully loaded, so they are
            // never added twice.
            fullyLoaded = true
            localItems?.let { adapter?.addItems(it) }
        } else {
            // With a null itemId no request is made; otherwise it fetches the current page of ten
            // members with the current sorters and query, passing results through unchanged.
            itemId?.let {
                defaultReqFunc(
                        { BackendManager.getInnerCircleMembers(it, page, 10, sorters, query) },
                        { it })
            }
        }
    }
}
