/*
 * Provides the favorite recordings list: a FavoriteRecordingsViewModel scoped to the host
 * fragment, and the backend request for the current page, both given to RecordingsRecyclerView.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.FavoriteRecordingsViewModel

/**
 * The favorite recordings of userId; isCurrentUser picks the signed-in member's own list.
 */
class FavoriteRecordingsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecordingsRecyclerView(context, attrs, defStyleAttr) {

    /**
     * Without a fragment there is no view model; for the same fragment, the same instance comes
     * back each time.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<RecordingResponse>? = fragment?.let { ViewModelProviders.of(it)[FavoriteRecordingsViewModel::class.java] }

    /**
     * The lambda reads page, sorters, query, userId and isCurrentUser at the moment the request
     * runs; { it } passes the response through unchanged.
     */
    override fun reqFunc() = defaultReqFunc({ BackendManager.getFavoriteRecordings(page, sorters = sorters, query = query, userId = userId, isCurrentUser = isCurrentUser) }, { it })
}
