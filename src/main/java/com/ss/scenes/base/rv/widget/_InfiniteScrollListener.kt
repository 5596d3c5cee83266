package com.ss.scenes.base.rv.widget

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.ss.common.Constants

class _InfiniteScrollListener(val func: () -> Unit, val layoutManager: RecyclerView.LayoutManager) : RecyclerView.OnScrollListener() {

    private var previousTotal = 0 // The total number of items in the dataset after the last load
    private var loading = true // True if we are still waiting for the last set of data to load.
    private var visibleThreshold = Constants.PER_PAGE / 4 // The minimum amount of items to have below your current scroll position before loading more.
    private var firstVisibleItem: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        // Only forward scrolls (down or right) can reach the end; backward and zero-delta
        // callbacks are ignored.
        if (dy <= 0 && dx <= 0) return

        firstVisibleItem = when (layoutManager) {
            is StaggeredGridLayoutManager -> {
                // Despite the name, these are first-visible positions; the last span's value is
                // used.
                val lastVisibleItemPositions = layoutManager.findFirstVisibleItemPositions(null)
                lastVisibleItemPositions.last()
            }
            is LinearLayoutManager -> {
                layoutManager.findFirstVisibleItemPosition()
            }
            else -> {
                // Only linear-based and staggered managers are supported; any other throws on the
                // first forward scroll.
                throw IllegalStateException()
            }
        }

        preparePageLoad(recyclerView)

        // E.g. total 40, 10 visible, threshold 5: loads once the first visible position reaches
        // 25.
        if (totalItemCount - visibleItemCount <= firstVisibleItem + visibleThreshold) {
            forcePageLoad()
        }
    }

    fun preparePageLoad(recyclerView: RecyclerView) {
        visibleItemCount = recyclerView.childCount
        totalItemCount = layoutManager.itemCount

        // A load counts as finished only when the count grows; an empty page leaves loading true
        // until reset.
        if (loading && totalItemCount > previousTotal) {
            loading = false
            previousTotal = totalItemCount
        }
    }

    fun forcePageLoad() {
        // Blocks a second request while one is pending.
        if (loading) return

        func()
        loading = true
    }

    /**
     * Call when the list is cleared, or previousTotal stays high and loading never resumes.
     */
    fun reset() {
        previousTotal = 0
        loading = true
        firstVisibleItem = 0
        visibleItemCount = 0
        totalItemCount = 0
    }

}
