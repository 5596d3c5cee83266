/*
 * Lists inner circle admins. It reuses InnerCircleUsersRecyclerView and changes only the view
 * model, which comes from the fragment, and the backend call, keyed by itemId, whose users go on
 * unchanged.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.UserResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.backend.getInnerCircleAdmins
import com.ss.common.data.InnerCircleAdminUsersViewModel

class InnerCircleAdminUsersRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : InnerCircleUsersRecyclerView(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<UserResponse>? =
            fragment?.let {
                ViewModelProviders.of(it).get(InnerCircleAdminUsersViewModel::class.java)
            }

    override fun reqFunc() {
        // itemId must be set before the first request, because the !! throws when it is null.
        defaultReqFunc({BackendManager.getInnerCircleAdmins(itemId!!, page, sorters = sorters, query = query)}, {it})
    }
}
