/*
 * Fills the search panel's tags page with two sections, recordings found by tag and message board
 * threads found by tag. Both search with the tag search text, and each section hides while that
 * text is blank.
 */
package com.ss.activities.main.search

import android.view.View
import com.ss.R
import com.ss.scenes.base.rv.widget.TagsMbThreadsRecyclerView
import com.ss.scenes.base.rv.widget.TagsRecordingsRecyclerView
import com.ss.scenes.common.model.ItemsType

/**
 * Search Tab - TAGS
 */
class TagsSearchTabFragment : _BaseSearchTabFragment() {

    override fun getLayoutRes(): Int = R.layout.fragment_search_tab_tags

    /**
     * These lookups return null until the view exists, and prepareSection then skips the section.
     */
    val searchTagsRecordingsRV: TagsRecordingsRecyclerView? get() = view?.findViewById(R.id.searchTabTagsRecordingsRV)
    val searchTagsRecordingsContainer get() = this.view?.findViewById<View>(R.id.searchTabTagsRecordingsContainer)

    val searchTagsThreadsRV: TagsMbThreadsRecyclerView? get() = view?.findViewById(R.id.searchTabTagsThreadsRV)
    val searchTagsThreadsContainer get() = this.view?.findViewById<View>(R.id.searchTabTagsThreadsContainer)

    override fun initContents() {
        // Own recordings are searched by tag with their own request, as in the other tabs.
        prepareSection(searchTagsRecordingsRV, searchTagsRecordingsContainer,
                if (getSearchInfo()?.isMyItems == true) ItemsType.MyTagsRecordings else ItemsType.TagsRecordings)
        // Threads use the same type for own and others' searches; only the recordings section
        // switches.
        prepareSection(searchTagsThreadsRV, searchTagsThreadsContainer, ItemsType.TagsMbThreads)
    }
}
