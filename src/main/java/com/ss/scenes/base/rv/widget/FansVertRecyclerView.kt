/*
 * Lists a user's fans in the extended UsersRecyclerView layout. Data is scoped to a
 * FansVertViewModel, and pages are loaded from BackendManager.getFans with the response body left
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
import com.ss.common.data.FansVertViewModel

open class FansVertRecyclerView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : UsersRecyclerView(context, attrs, defStyleAttr) {
    /**
     * This block runs after the superclass constructor finishes, so code in that constructor still
     * sees the earlier hasExtendedUI value.
     */
    init {
        hasExtendedUI = true
    }

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<UserResponse>? = fragment?.run {
        ViewModelProviders.of(this).get(FansVertViewModel::class.java)
    }

    override fun reqFunc() = defaultReqFunc(
            requestAction = { BackendManager.getFans(page, sorters = sorters, query = query, userId = userId) },
            processAction = { body -> body }
    )
}
