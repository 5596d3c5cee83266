/*
 * Keeps the list behaviour of FansVertRecyclerView but binds it to a ProfileFansVertViewModel
 * taken from the given fragment.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.api.UserResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.ProfileFansVertViewModel

class ProfileFansVertRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FansVertRecyclerView(context, attrs, defStyleAttr) {
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<UserResponse>? {
        return if (fragment != null)
            // ViewModelProviders returns the instance stored for this fragment, so repeated calls
            // share one view model; without a fragment there is none.
            ViewModelProviders.of(fragment).get(ProfileFansVertViewModel::class.java)
        else null
    }

}
