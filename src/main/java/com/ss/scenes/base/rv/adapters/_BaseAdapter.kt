/*
 * A RecyclerView adapter that routes each position to a delegate chosen by the entry's view type:
 * Constants.LOADING goes to a loading-row delegate and Constants.CONTENT to the content delegate.
 * Entries live in rvItems, taken from rv.items. Paging relies on a trailing loading entry.
 * addLoadingItem appends it, and addItems replaces it with the next page, respecting
 * rv.countLimit, then adds it back until the recycler is fully loaded.
 */
package com.ss.scenes.base.rv.adapters

import android.view.ViewGroup
import androidx.collection.SparseArrayCompat
import androidx.recyclerview.widget.RecyclerView
import com.ss.common.Constants
import com.ss.common.extensions.alert
import com.ss.scenes.base.rv.widget._BaseRecyclerView

open class _BaseAdapter<T : ViewType>(val rv: _BaseRecyclerView<in T>,
                                      contentDelegateAdapter: _BaseDelegateAdapter<T>,
                                      loadingRes: Int)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * One shared instance is enough, because addItems removes the loader by position, not by
     * identity.
     */
    private val loadingItem: ViewType = object : ViewType {
        override fun getViewType(): Int = Constants.LOADING
    }

    val rvItems: ArrayList<ViewType> = rv.items

    var delegateAdapters: SparseArrayCompat<_BaseDelegateAdapter<*>> = SparseArrayCompat()

    init {
        delegateAdapters.put(Constants.LOADING, _LoadingDelegateAdapter(loadingRes))
        delegateAdapters.put(Constants.CONTENT, contentDelegateAdapter)
    }

    /**
     * The safe cast gives null when the CONTENT slot is empty or holds something that is not a
     * delegate.
     */
    val contentDelegateAdapter: _BaseDelegateAdapter<T>? get() = delegateAdapters[Constants.CONTENT] as? _BaseDelegateAdapter<T>

    fun addLoadingItem() {
        rvItems.add(loadingItem)
    }

    /**
     * If the lookup throws, for example on an out-of-range position, an alert is shown and 0 is
     * returned as the type.
     */
    override fun getItemViewType(position: Int): Int = try {
        rvItems[position].getViewType()
    } catch (e: Exception) {
        alert(e.localizedMessage)
        0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val delegateAdapter = delegateAdapters[getItemViewType(position)] as _BaseDelegateAdapter<ViewType>?
        delegateAdapter?.onBindViewHolder(holder, rvItems[position])
    }

    fun addItems(paramItems: List<T?>) {
        val items = paramItems.filterNotNull()
        // the last item is the loading item, replaced by the new items
        val lastPosition = rvItems.size - 1
        rvItems.removeAt(lastPosition)
        notifyItemRemoved(lastPosition)
        var itemsAdded = items.size
        when (rv.countLimit) {
            0 -> {
                rvItems.addAll(items)
            }
            else -> {
                // Example: countLimit 10, 7 entries after removing the loader, and 5 new items.
                // Since 12 >= 10, itemsAdded becomes 3 and only the first 3 are added. Exactly
                // reaching the limit also marks the list fully loaded.
                if (rvItems.size + items.size >= rv.countLimit) {
                    itemsAdded = rv.countLimit - rvItems.size
                    rvItems.addAll(items.subList(0, itemsAdded))
                    rv.fullyLoaded = true
                    rv.viewModel?.fullyLoaded = true
                } else {
                    rvItems.addAll(items)
                }
            }
        }

        // The loader comes back only while more pages remain, and is counted in the inserted range.
        if (!rv.fullyLoaded) {
            rvItems.add(loadingItem)
            itemsAdded++
        }
        // The range starts where the loader was. In the example, 3 items plus a re-added loader
        // would insert 4 entries from position 7.
        notifyItemRangeInserted(lastPosition, itemsAdded)
        // fire event
        rv.onItemsFetchListener?.onFetch(rvItems.size, rv.fullyLoaded)
        rv.itemsFetched(rvItems.size, rv.fullyLoaded)
        rv.requestLayout()
    }

    override fun getItemCount(): Int = rvItems.size

    /**
     * Every view type returned by getItemViewType needs a registered delegate, or this lookup
     * throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): _BaseTurnsViewHolder<out ViewType> = delegateAdapters[viewType]!!.onCreateViewHolder(parent)

    private val lastPosition get() = if (rvItems.lastIndex == -1) 0 else rvItems.lastIndex

    fun insertItemAtHeader(item: T) {
        // Inserts only when there is no limit or the list still has room. The size counts a loader
        // if one is present. With countLimit 5 and 4 entries, the item is added and fullyLoaded
        // becomes true.
        when (rv.countLimit == 0 || rvItems.size + 1 <= rv.countLimit) {
            true -> {
                rvItems.add(0, item)
                if (rv.countLimit != 0) {
                    rv.fullyLoaded = rvItems.size == rv.countLimit
                    rv.viewModel?.fullyLoaded = rv.fullyLoaded
                }
                notifyItemInserted(0)
            }
            else -> {
            }
        }
        rv.requestLayout()
    }

    companion object {
    }
}
