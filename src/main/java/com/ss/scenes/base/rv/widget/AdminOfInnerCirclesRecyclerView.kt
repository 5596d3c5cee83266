/*
 * Loads the inner circles the user administers, reusing the inner-circle list widget and changing
 * only its view model and data source. Each request sends the base list's current page, sorters
 * and query, and the result is handed back unchanged.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.InnerCircleResponse
import com.ss.common.backend.getAdminOfInnerCircles
import com.ss.common.data.AdminOfInnerCirclesViewModel
import com.ss.common.data.BaseViewModel

class AdminOfInnerCirclesRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : InnerCirclesRecyclerView(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<InnerCircleResponse>? {
        return if (fragment != null)
            ViewModelProviders.of(fragment).get(AdminOfInnerCirclesViewModel::class.java)
        else
            null
    }

    override fun reqFunc() {
        defaultReqFunc({
            // The second lambda returns its input as is, so each page reaches the base list
            // exactly as the backend sent it.
            BackendManager.getAdminOfInnerCircles(page, sorters = sorters, query = query)
        }, { data ->
            data
        })
    }
}
