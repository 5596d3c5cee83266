/*
 * Lists recordings matching a tag search, reusing RecordingsRecyclerView with its own view model.
 * It picks between the current user's recordings and those of userId.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.TagsRecordingsViewModel

class TagsRecordingsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecordingsRecyclerView(context, attrs, defStyleAttr) {

    /**
     * Default sorter is an empty string here rather than null.
     */
    override val defSorter get() = ""

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<RecordingResponse>? = fragment?.run { ViewModelProviders.of(this)[TagsRecordingsViewModel::class.java] }

    /**
     * isMyRecordings true calls the my-recordings tag endpoint, and false calls the general one
     * scoped by userId. A null tagsSearchText becomes an empty string in both.
     */
    override fun reqFunc() = defaultReqFunc({ if (isMyRecordings) BackendManager.getMyRecordingsByTag(page, sorters = sorters, query = query, tagText = tagsSearchText.orEmpty()) else BackendManager.getRecordingsByTag(page, sorters = sorters, query = query, tagText = tagsSearchText.orEmpty(), userId = userId) }, { it })
}
