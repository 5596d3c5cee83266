/*
 * Narrows the contest list to contests the user has entered. It swaps in an
 * EnteredContestsViewModel and requests pages through the getEnteredContests extension on
 * BackendManager, while the adapter and other behaviour come from ContestsRecyclerView.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ContestResponse
import com.ss.common.backend.getEnteredContests
import com.ss.common.data.BaseViewModel
import com.ss.common.data.EnteredContestsViewModel

class EnteredContestsRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ContestsRecyclerView(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<ContestResponse>? =
        fragment?.run {
            ViewModelProviders.of(this).get(EnteredContestsViewModel::class.java)
        }

    /**
     * Only page, sorters and query are sent, with no userId, and the response body is returned as
     * is.
     */
    override fun reqFunc() = defaultReqFunc(
        requestAction = {
            BackendManager.getEnteredContests(
                page,
                sorters = sorters,
                query = query
            )
        },
        processAction = { body -> body }
    )
}
