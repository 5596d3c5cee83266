/*
 * Lists inner circles for the user in userId, paging through the backend with a fragment-scoped
 * view model. When userId matches Pref.user, it calls the owned-circles endpoint; otherwise it
 * fetches the circles of userId.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.getInnerCircles
import com.ss.common.backend.getOwnedInnerCircles
import com.ss.common.backend.api.InnerCircleResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.OwnedInnerCirclesViewModel

class OwnedInnerCirclesRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : InnerCirclesRecyclerView(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<InnerCircleResponse>? =
            if (fragment != null) {
                ViewModelProviders.of(fragment).get(OwnedInnerCirclesViewModel::class.java)
            } else {
                null
            }

    override fun reqFunc() {
        defaultReqFunc({
            // If Pref.user is null, the test becomes null == userId, so a null userId still takes
            // the owned branch. Any non-null userId then goes to getInnerCircles.
            if (Pref.user?.id == userId) {
                BackendManager.getOwnedInnerCircles(page, query = query, sorters = sorters)
            } else {
                BackendManager.getInnerCircles(page, query = query, sorters = sorters, userId = userId)
            }
        }, { it })
    }

}
