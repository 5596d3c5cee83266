/*
 * Lists recordings from the user's favorite members, built on RecordingsRecyclerView. A
 * fragment-scoped view model keeps the data, and each page is fetched with the inherited page,
 * sorters and query.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.ByFavoriteMembersRecordingsViewModel

class ByFavoriteMembersRecordingsRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecordingsRecyclerView(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<RecordingResponse>? {
        // A null fragment gives no view model, otherwise one instance per fragment.
        return fragment?.let { ViewModelProviders.of(it)[ByFavoriteMembersRecordingsViewModel::class.java] }
    }

    override fun reqFunc() {
        // The mapper returns the loaded recordings unchanged.
        defaultReqFunc(
            { BackendManager.getByFavoriteMembersRecordings(page, sorters = sorters, query = query) },
            { data: List<RecordingResponse> -> data })
    }
}
