/*
 * Lists created contests, fetched by page with no contest id. It takes CreatedContestsViewModel
 * from the host fragment, so its state stays apart from the shared ContestsViewModel. The adapter
 * and the newest-first sorter come from ContestsRecyclerView.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ContestResponse
import com.ss.common.backend.getCreatedContests
import com.ss.common.data.BaseViewModel
import com.ss.common.data.CreatedContestsViewModel

class CreatedContestsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ContestsRecyclerView(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<ContestResponse>? = if (fragment != null) ViewModelProviders
            .of(fragment)
            .get<CreatedContestsViewModel>(CreatedContestsViewModel::class.java)
    else null

    override fun reqFunc() {
        defaultReqFunc({
            // No item id is passed, so nothing has to be bound before loading; the second lambda
            // passes the response on unchanged.
            BackendManager.getCreatedContests(page, sorters = sorters, query = query)
        }, {
            it
        })
    }
}
