/*
 * Lists upcoming contests on top of ContestsRecyclerView, and supplies only a fragment-scoped view
 * model and the backend call for each page.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ContestResponse
import com.ss.common.backend.getUpcomingContests
import com.ss.common.data.BaseViewModel
import com.ss.common.data.UpcomingContestsViewModel

class UpcomingContestsRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ContestsRecyclerView(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<ContestResponse>? = fragment?.let { ViewModelProviders.of(it).get(UpcomingContestsViewModel::class.java) }

    /**
     * Page, sorters and query are read each time the lambda runs, so changes to them apply to the
     * next request.
     */
    override fun reqFunc() = defaultReqFunc({ BackendManager.getUpcomingContests(page = page, sorters = sorters, query = query) }, { it })
}
