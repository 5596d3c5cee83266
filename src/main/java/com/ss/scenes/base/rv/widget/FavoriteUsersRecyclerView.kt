/*
 * Provides the favorite members list: a FavoriteUsersViewModel scoped to the host fragment, and
 * the paged backend request, both given to UsersRecyclerView.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.UserResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.FavoriteUsersViewModel

/**
 * The favorite members of userId; isCurrentUser picks the signed-in member's own list.
 */
class FavoriteUsersRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : UsersRecyclerView(context, attrs, defStyleAttr) {

    /**
     * Without a fragment there is no view model; for the same fragment, the same instance is
     * returned.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<UserResponse>? = fragment?.let { ViewModelProviders.of(it)[FavoriteUsersViewModel::class.java] }

    /**
     * This request passes sorters, and page, query, userId and isCurrentUser as they stand when it
     * runs; { it } keeps the response unchanged.
     */
    override fun reqFunc() = defaultReqFunc({ BackendManager.getFavoriteUsers(page, sorters = sorters, query = query, userId = userId, isCurrentUser = isCurrentUser) }, { it })
}
