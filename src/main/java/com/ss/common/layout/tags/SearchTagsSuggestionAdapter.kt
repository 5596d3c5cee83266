/*
 * Shows tag suggestions only for text that starts with "#" while the foreground fragment is one of
 * the five listed screens. The prefix is stripped before the rest of the text goes to fetchTags.
 */
package com.ss.common.layout.tags

import android.content.Context
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.common.ItemsListFragment
import com.ss.scenes.home.HomeFragment
import com.ss.scenes.listen.ListenFragment
import com.ss.scenes.profile.MyRecordingsFragment
import com.ss.scenes.user.UserProfileFragment

class SearchTagsSuggestionAdapter(rvInfo: _BaseRecyclerView.RVInfo, context: Context) : BaseTagsAdapter(rvInfo, context) {

    companion object {
        const val TAGS_SUGGESTION_START = "#"
    }

    override fun performFetch(constraint: CharSequence?) {
        if (constraint != null && constraint.startsWith(TAGS_SUGGESTION_START)) {
            // On any other screen no fetch is made, so the previously fetched suggestions remain.
            val fragment = rvInfo.activity.foregroundFragment()
            if (fragment is HomeFragment
                    || fragment is ListenFragment
                    || fragment is MyRecordingsFragment
                    || fragment is UserProfileFragment
                    || fragment is ItemsListFragment) {
                // "#rock" becomes "rock". A lone "#" becomes an empty query, which is still
                // fetched.
                val prepareQuery = constraint.removePrefix(TAGS_SUGGESTION_START)
                fetchTags(prepareQuery.toString())
            }
        }
    }


}
