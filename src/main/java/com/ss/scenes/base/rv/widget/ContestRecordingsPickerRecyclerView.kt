/*
 * Lists the recordings that belong to the contest in itemUUId, as a detailed picker with no view
 * model. Paging, sorting and the adapter come from RecordingPickerRecyclerView; only the flags and
 * the request differ.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.Fragment

import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.getRecordingsForContest
import com.ss.common.data.BaseViewModel

class ContestRecordingsPickerRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : RecordingPickerRecyclerView(context, attrs, defStyleAttr) {

    init {
        isPickerMode = true
        isDetailedUI = true
    }

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<RecordingResponse>? = null

    override fun reqFunc() {
        // Nothing is requested while itemUUId is null.
        itemUUId?.let {
            defaultReqFunc({
                BackendManager.getRecordingsForContest(it, page, sorters = sorters, query = query)
            }, {
                it
            })
        }
    }
}
