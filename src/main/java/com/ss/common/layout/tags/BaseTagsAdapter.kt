/*
 * Supplies tag suggestions to an autocomplete field without filtering locally. The filter returns
 * empty results, stores the typed text and schedules a delayed fetch. When the delay passes, the
 * subclass's performFetch decides whether to call fetchTags. fetchTags queries the backend, and
 * only a reply that still matches the latest query replaces tagsItems and refreshes the view.
 * searchText, searchQuery and tagsItems are shared between the filter callbacks, the handler
 * runnable and the subscription callback.
 */
package com.ss.common.layout.tags

import android.content.Context
import android.os.Handler
import android.widget.ArrayAdapter
import android.widget.Filter
import com.mcxiaoke.koi.log.logd
import com.ss.R
import com.ss.common.Constants
import com.ss.common.backend.BackendManager
import com.ss.common.extensions.prepareTag
import com.ss.scenes.base.rv.widget._BaseRecyclerView

private const val TAGS_ADAPTER_LOG = "TagsSuggestionsAdapter"

abstract class BaseTagsAdapter(val rvInfo: _BaseRecyclerView.RVInfo, context: Context) : ArrayAdapter<String>(context, R.layout.item_tag_suggestion) {

    private var searchQuery: String? = null
    private var searchText: CharSequence? = null
    /**
     * Reads searchText when it runs rather than when it is posted, so a delayed run always uses
     * the latest typed text.
     */
    private val searchRunnable = Runnable {
        performFetch(searchText)
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the adapter, so
     * performFetch runs on that thread.
     */
    private val searchHandler = Handler()
    /**
     * Backing list for getCount and getItem; ArrayAdapter's own storage is never filled.
     */
    private val tagsItems = mutableListOf<String>()

    override fun getCount(): Int = tagsItems.size

    override fun getItem(position: Int): String? = tagsItems[position]

    abstract fun performFetch(constraint: CharSequence?)

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Always reports zero results. Real items arrive later through onTagsFetched, which
             * notifies on its own.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults? {
                logd(TAGS_ADAPTER_LOG, "performFiltering $constraint")
                val results = FilterResults()
                results.values = emptyList<String>()
                results.count = 0
                searchText = constraint.toString()
                scheduleFetch()
                return results
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                logd(TAGS_ADAPTER_LOG, "publishResults $constraint ${results == null} ${results?.count}")
                // With the results built above, count is 0, so this call invalidates the list and
                // leaves the later fetch to refresh it.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged()
                } else {
                    notifyDataSetInvalidated()
                }
            }
        }
    }

    private fun scheduleFetch() {
        // Debounces typing. If "r", "ro" and "roc" arrive within SEARCH_DELAY, each call cancels
        // the pending run, and only "roc" is fetched.
        searchHandler.removeCallbacks(searchRunnable)
        searchHandler.postDelayed(searchRunnable, Constants.SEARCH_DELAY)
    }

    protected fun fetchTags(query: String) {
        logd(TAGS_ADAPTER_LOG, "fetchTags $query")
        // Records the newest query so that replies to older requests are recognised and dropped
        // below.
        searchQuery = query
        // The subscription is kept in rvInfo.subscriptions, so its lifetime follows that
        // container.
        rvInfo.subscriptions.add(
                BackendManager.getTagsForRecording(query).subscribe({ tags ->
                    logd(TAGS_ADAPTER_LOG, "onTagsFetched  ${tags.size}")
                    // Example: "ro" is requested, then "roc". If the "ro" reply arrives last,
                    // searchQuery is "roc" and the reply is ignored.
                    if (searchQuery == query) {
                        onTagsFetched(tags.map { it.prepareTag() })
                    } else {
                        logd(TAGS_ADAPTER_LOG, "cancel - old request")
                    }
                }, { error ->
                    error.printStackTrace()
                    // On failure the error is only logged, and the current suggestions stay as
                    // they were.
                    logd(TAGS_ADAPTER_LOG, "Failed to fetch tag ${error.localizedMessage}")
                })
        )
    }

    private fun onTagsFetched(tagsItems: List<String>?) {
        logd(TAGS_ADAPTER_LOG, "onTagsFetched $tagsItems")
        // Replaces rather than appends, and a null list leaves the suggestions empty.
        this.tagsItems.clear()
        if (tagsItems != null) this.tagsItems.addAll(tagsItems)
        notifyDataSetChanged()
    }
}
