/*
 * Serves as the base for the contest lists. It binds ContestsViewModel from the host fragment and
 * builds the contest delegate adapter with a loading row that depends on orientation. Its default
 * sorter puts the newest contests first. Subclasses supply reqFunc and may replace the view model.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.ss.R
import com.ss.common.backend.api.ContestResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.ContestsViewModel
import com.ss.scenes.base.rv.adapters.ContestsDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseAdapter

abstract class ContestsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : _BaseRecyclerView<ContestResponse>(context, attrs, defStyleAttr) {

    var isDetailedUI = false

    /**
     * Subclasses override this: CreatedContestsRecyclerView uses its own view model, and the
     * contest picker returns none.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<ContestResponse>? = if (fragment != null) ViewModelProviders
            .of(fragment)
            .get<ContestsViewModel>(ContestsViewModel::class.java)
    else null

    override fun createAdapter() = _BaseAdapter(this,
            ContestsDelegateAdapter(this),
            if (isHorz()) R.layout.item_loading_horz_contests else R.layout.item_loading_vert)

    override val defSorter: String
        get() {
            return "{\"created_at\":\"DESC\"}"
        }
}
