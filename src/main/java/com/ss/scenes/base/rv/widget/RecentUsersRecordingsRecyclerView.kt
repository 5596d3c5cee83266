/*
 * Pages the results of BackendManager.getRecentUsersRecordings into a RecordingsRecyclerView, with
 * list state held by a RecentUsersRecordingsViewModel tied to the fragment.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.ss.common.Constants
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.RecentUsersRecordingsViewModel

class RecentUsersRecordingsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecordingsRecyclerView(context, attrs, defStyleAttr) {

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<RecordingResponse>? =
        fragment?.let {
            ViewModelProviders.of(fragment)
                    .get(RecentUsersRecordingsViewModel::class.java)
        }

    override fun reqFunc() = defaultReqFunc({
        // Sends page, Constants.PER_PAGE, the sorters property rather than fullSorters, and the
        // query; the identity mapper passes the list through.
        BackendManager.getRecentUsersRecordings(page, Constants.PER_PAGE, sorters = sorters, query = query)
    }, { it })
}
