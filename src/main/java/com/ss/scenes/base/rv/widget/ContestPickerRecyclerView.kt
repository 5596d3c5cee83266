/*
 * Lists the contests open for submission, in picker mode and without a view model. The contest
 * adapter and the newest-first sorter come from ContestsRecyclerView, so only the request is
 * replaced.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.Fragment

import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ContestResponse
import com.ss.common.backend.getContestsToSubmit
import com.ss.common.data.BaseViewModel

class ContestPickerRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ContestsRecyclerView(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<ContestResponse>? = null

    init {
        isPickerMode = true
    }

    override fun reqFunc() {
        defaultReqFunc({
            // This request is keyed by itemId, where the other contest lists use itemUUId or no
            // key.
            BackendManager.getContestsToSubmit(itemId, page, sorters = sorters, query = query)
        }, {
            it
        })
    }
}
