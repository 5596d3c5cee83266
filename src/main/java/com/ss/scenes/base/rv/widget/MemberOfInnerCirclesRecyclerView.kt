/*
 * Lists inner circles for a profile. The signed-in user sees the circles they belong to, and
 * anyone else's profile shows the circles shared for that userId. Rendering comes from
 * InnerCirclesRecyclerView, and this subclass supplies its own view model and request.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.getMemberOfInnerCircles
import com.ss.common.backend.getSharedInnerCircles
import com.ss.common.backend.api.InnerCircleResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.MembersOfInnerCirclesViewModel

class MemberOfInnerCirclesRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : InnerCirclesRecyclerView(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<InnerCircleResponse>? {
        // Returns null when no fragment is given.
        return fragment?.let { ViewModelProviders.of(it).get(MembersOfInnerCirclesViewModel::class.java) }
    }

    override fun reqFunc() {
        defaultReqFunc({
            // The user is read inside the request lambda. When nobody is signed in, the comparison
            // is skipped and the shared-circles request is used.
            val user = Pref.user
            // Own circles for the signed-in user, shared circles for anyone else
            if (user != null && userId == user.id) {
                BackendManager.getMemberOfInnerCircles(page, sorters = sorters, query = query)
            } else {
                BackendManager.getSharedInnerCircles(page, sorters = sorters, query = query, userId = userId)
            }
        }, {
            // Both requests' results pass through unchanged.
            it
        })
    }

}
