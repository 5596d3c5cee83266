/*
 * Provides the recordings list for one member: a FeaturedOnViewModel scoped to the host fragment,
 * and a paged backend request keyed by userId.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.FeaturedOnViewModel

/**
 * Recordings that userId is featured on.
 */
class FeaturedOnRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecordingsRecyclerView(context, attrs, defStyleAttr) {

    /**
     * Without a fragment there is no view model; for the same fragment, the same instance is
     * returned.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<RecordingResponse>? = fragment?.let { ViewModelProviders.of(it)[FeaturedOnViewModel::class.java] }

    /**
     * userId goes first, by position, ahead of page; there is no isCurrentUser, and fullSorters is
     * used. { it } keeps the response.
     */
    override fun reqFunc() = defaultReqFunc({ BackendManager.getUserFeaturedRecordings(userId, page, sorters = fullSorters, query = query) }, { it })
}
