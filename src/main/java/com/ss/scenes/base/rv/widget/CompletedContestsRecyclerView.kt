/*
 * Fills the contest list with completed contests, keeping the parent's adapter. The view model is
 * scoped to the hosting fragment, so repeated lookups for that fragment get the same instance.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ContestResponse
import com.ss.common.backend.getCompletedContests
import com.ss.common.data.BaseViewModel
import com.ss.common.data.CompletedContestsViewModel

class CompletedContestsRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ContestsRecyclerView(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<ContestResponse>? =
        fragment?.let { ViewModelProviders.of(it).get(CompletedContestsViewModel::class.java) }

    /**
     * Requests carry the current page, sorters and query; the mapper returns the response
     * unchanged.
     */
    override fun reqFunc() {
        defaultReqFunc(
            { BackendManager.getCompletedContests(page, sorters = sorters, query = query) },
            { it }
        )
    }
}
