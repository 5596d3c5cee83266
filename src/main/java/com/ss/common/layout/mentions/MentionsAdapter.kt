/*
 * Supplies user suggestions to an autocomplete field by fetching matches from the backend instead
 * of filtering locally. The filter returns an empty result at once, records the typed text and
 * schedules a delayed fetch on a Handler. Each new keystroke cancels the pending fetch, so only
 * the last text within the delay triggers a request. When a response arrives for the latest query,
 * it replaces usersItems and the list is refreshed. Items are exposed to the view as screen names.
 */
package com.ss.common.layout.mentions

import android.content.Context
import android.os.Handler
import android.widget.ArrayAdapter
import android.widget.Filter
import com.mcxiaoke.koi.log.logd
import com.ss.R
import com.ss.common.Constants
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.UserResponse
import com.ss.scenes.base.rv.widget._BaseRecyclerView

open class MentionsAdapter(val rvInfo: _BaseRecyclerView.RVInfo, context: Context) : ArrayAdapter<String>(context, R.layout.item_tag_suggestion) {

    /**
     * Holds the last query sent; replies for any other query are dropped so a slow earlier reply
     * cannot overwrite newer results.
     */
    private var searchQuery: String? = null

    private var searchText: CharSequence? = null

    private val searchRunnable = Runnable { performFetch(searchText) }
    /**
     * Handler() binds to the looper of the thread that builds the adapter, so performFetch runs on
     * that thread.
     */
    private val searchHandler = Handler()

    val usersItems: MutableList<UserResponse> = ArrayList()

    override fun getCount() = usersItems.size

    /**
     * Throws if a fetched user has a null screen_name.
     */
    override fun getItem(position: Int): String = usersItems[position].screen_name!!

    fun getUserItem(position: Int) = usersItems[position]

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                return FilterResults().also {
                    it.values = listOf<String>()
                    it.count = 0
                    // A null constraint becomes the string "null", which fails the '@' check in
                    // fetchUsers, so nothing is fetched.
                    searchText = constraint.toString()
                    scheduleFetch()
                }
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                if (results != null && results.count > 0) {
                    notifyDataSetChanged()
                } else {
                    notifyDataSetInvalidated()
                }
            }
        }
    }

    private fun scheduleFetch() {
        // Removing the pending runnable first debounces typing: keystrokes that come closer
        // together than SEARCH_DELAY lead to a single fetch.
        searchHandler.removeCallbacks(searchRunnable)
        searchHandler.postDelayed(searchRunnable, Constants.SEARCH_DELAY)
    }

    private fun performFetch(constraint: CharSequence?) {
        constraint?.let {
            fetchUsers(it.toString())
        }
    }

    protected fun fetchUsers(originQuery: String) {
        // Text without a leading '@' sends no request; for example "@ann" searches for screen_name
        // "ann" and records "ann" as searchQuery.
        if (originQuery.startsWith("@")) {
            val query = originQuery.removePrefix("@")
            searchQuery = query
            // Escape the user input so it stays a single JSON string value
            val escapedQuery = query.replace("\\", "\\\\").replace("\"", "\\\"")
            rvInfo.subscriptions.add(
                    BackendManager.getUsers(1,
                            sorters = "{\"screen_name\": \"ASC\"}",
                            query = "{\"screen_name\": \"${escapedQuery}\"}").subscribe(
                            { response ->
                                if (searchQuery == query) {
                                    onUsersFetched(response.data)
                                }
                            },
                            { e ->
                                e.printStackTrace()
                                logd("MentionsAdapter", "Failed to fetch users ${e.localizedMessage}")
                            }
                    )
            )
        }
    }

    /**
     * Replaces the list rather than appending, and a null response leaves it empty.
     */
    private fun onUsersFetched(usersItems: List<UserResponse>?) {
        this.usersItems.clear()
        if (usersItems != null) {
            this.usersItems.addAll(usersItems)
        }
        notifyDataSetChanged()
    }
}
