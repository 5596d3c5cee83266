/*
 * Base for user profile tab fragments. newInstance creates a subclass through its no-argument
 * constructor, passes on the inherited list info and stores the user in the arguments. The user
 * property then reads the user back from those arguments lazily.
 */
package com.ss.scenes.user.pager

import android.os.Bundle
import com.ss.common.backend.api.UserResponse
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.rv.widget._BaseRecyclerView

abstract class BaseUserProfileTabFragment : BaseMainFragment() {

    private var _user: UserResponse? = null

    var user: UserResponse
        get() {
            // The user is read from the arguments only on first access and then cached; the !!
            // throws if no user was stored and none was set.
            if (_user == null) _user = requireArguments().getSerializable(ARG_USER) as UserResponse?
            return _user!!
        }
        set(value) {
            _user = value
        }

    open fun refreshUserUI() {}

    companion object {
        const val ARG_USER = "arg_profile_user"

        inline fun <reified T> newInstance(
            user: UserResponse,
            rvInfoInherited: _BaseRecyclerView.RVInfo? = null
        ): T where T : BaseUserProfileTabFragment {
            val fragment = T::class.java.newInstance()

            fragment.rvInfoInherited = rvInfoInherited

            val bundle = Bundle(1)
            bundle.putSerializable(ARG_USER, user)
            fragment.arguments = bundle

            return fragment
        }
    }
}
