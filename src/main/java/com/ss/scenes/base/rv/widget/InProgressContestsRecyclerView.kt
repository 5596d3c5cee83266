/*
 * Lists contests in progress: the view model comes from the hosting fragment, and each page is
 * fetched with the current page, sorters and query and passed on unchanged to the base paging
 * code.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ContestResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.backend.getInProgressContests
import com.ss.common.data.InProgressContestsViewModel

class InProgressContestsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ContestsRecyclerView(context, attrs, defStyleAttr) {

    /**
     * Gives null when no fragment is passed, so no view model is bound.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<ContestResponse>? =
            fragment?.let {
                ViewModelProviders.of(it).get(InProgressContestsViewModel::class.java)
            }

    override fun reqFunc() {
        defaultReqFunc({BackendManager.getInProgressContests(page, sorters = sorters, query = query)}, {it})
    }
}
