/*
 * A recycler view of users built on _BaseRecyclerView. It supplies a UsersViewModel scoped to the
 * host fragment, an adapter wrapping UsersDelegateAdapter with a loading row chosen by
 * orientation, and a request that fetches pages of users with the current query and sorters.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.UserResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.UsersViewModel
import com.ss.scenes.base.rv.adapters.UsersDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

open class UsersRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        _BaseRecyclerView<UserResponse>(context, attrs, defStyleAttr) {

    var hasStatusUI: Boolean = false

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<UserResponse>? {
        return if (fragment != null) ViewModelProviders.of(fragment).get(UsersViewModel::class.java) else null
    }

    override fun createAdapter(): _BaseAdapter<UserResponse> {
        val defAdapter = UsersDelegateAdapter(this)
        // Horizontal lists get the horizontal members loading layout; every other orientation gets
        // the vertical one.
        return _BaseAdapter(this, defAdapter, if (isHorz()) R.layout.item_loading_horz_members else R.layout.item_loading_vert)
    }

    override fun reqFunc() {

        defaultReqFunc({
            BackendManager.getUsers(page, query = query, sorters = sorters)
        }, { it })
    }

    /**
     * The default sort is a JSON object ordering by screen_name ascending.
     */
    override val defSorter: String? get() {
        return "{\"screen_name\": \"ASC\"}"
    }

}
