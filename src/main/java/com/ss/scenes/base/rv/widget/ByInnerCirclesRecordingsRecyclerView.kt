/*
 * Shows inner-circle recordings in the shared recordings list, changing only where its view model
 * and data come from. The view model is looked up per fragment, and each page request sends the
 * base list's current page, sorters and query to the backend.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.ByInnerCirclesRecordingsViewModel

class ByInnerCirclesRecordingsRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecordingsRecyclerView(context, attrs, defStyleAttr) {

    /**
     * With no fragment there is no view model and null is returned.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<RecordingResponse>? =
        fragment?.let { ViewModelProviders.of(it).get(ByInnerCirclesRecordingsViewModel::class.java) }

    override fun reqFunc() {
        // The second lambda passes the response through unchanged, so items keep the backend's
        // order.
        defaultReqFunc(
            { BackendManager.getByInnerCirclesRecordings(page, sorters = sorters, query = query) },
            { it }
        )
    }
}
