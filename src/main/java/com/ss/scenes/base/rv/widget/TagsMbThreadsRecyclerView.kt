/*
 * Lists message-board threads filtered by tag, reusing MbThreadsRecyclerView but with its own view
 * model and a tag-search endpoint.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.MbThreadResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.TagsMbThreadsViewModel

class TagsMbThreadsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : MbThreadsRecyclerView(context, attrs, defStyleAttr) {

    /**
     * There is no default sorter, and the request passes sorters rather than fullSorters.
     */
    override val defSorter: String? get() = null

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<MbThreadResponse>? = fragment?.run { ViewModelProviders.of(this)[TagsMbThreadsViewModel::class.java] }

    /**
     * A null tagsSearchText is sent as an empty string, and results pass through unchanged.
     */
    override fun reqFunc() = defaultReqFunc({ BackendManager.getMbThreadsByTag(page, sorters = sorters, query = query, tagText = tagsSearchText.orEmpty()) }, { it })
}
