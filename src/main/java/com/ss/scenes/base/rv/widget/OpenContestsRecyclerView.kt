/*
 * Narrows the contest list to open contests. It inherits ContestsRecyclerView's adapter and
 * layout, swaps in its own fragment-scoped view model and fetches pages from the open-contests
 * call.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.ss.common.backend.BackendManager
import com.ss.common.backend.getOpenContests
import com.ss.common.backend.api.ContestResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.OpenContestsViewModel

class OpenContestsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ContestsRecyclerView(context, attrs, defStyleAttr) {

    /**
     * A null fragment yields no view model; otherwise there is one OpenContestsViewModel instance
     * per fragment.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<ContestResponse>? =
            if (fragment != null) {
                ViewModelProviders.of(fragment).get(OpenContestsViewModel::class.java)
            } else {
                null
            }

    override fun reqFunc() {
        // Uses the same page, query and sorters as any list; the result is passed through
        // unmapped.
        defaultReqFunc({ BackendManager.getOpenContests(page, query = query, sorters = sorters) }, { it })
    }

}
