/*
 * Base for delegates that create and bind one kind of row for _BaseAdapter. onBindViewHolder casts
 * the holder and forwards the item to its bind. The row-move hook swaps entries in the recycler's
 * items list and notifies its adapter. onRowClear reports a finished move to the items interaction
 * listener.
 */
package com.ss.scenes.base.rv.adapters

import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.ss.common.Constants
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import java.util.Collections

abstract class _BaseDelegateAdapter<T: ViewType>(val rv: _BaseRecyclerView<in T>? = null) {

    val rvInfo: _BaseRecyclerView.RVInfo? = rv?.rvInfo

    abstract fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<T>

    /**
     * The holder must come from a delegate of the matching type, because the cast is unchecked.
     */
    fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: ViewType) {
        (holder as _BaseTurnsViewHolder<ViewType>).bind(item)
    }

    @get:LayoutRes
    abstract val layoutRes: Int

    open fun onRowMoved(fromPosition: Int, toPosition: Int) {
        if (fromPosition != toPosition) {
            // 2.swap Collections
            val item1Type = rv?.items?.get(toPosition)?.getViewType()
            // A move whose target is the loading entry is ignored, which keeps the loader last.
            if (item1Type != Constants.LOADING) {
                Collections.swap(rv?.items, fromPosition, toPosition)
                // 3.Notify
                rv?.adapter?.notifyItemMoved(fromPosition, toPosition)
            }
        }
    }


    open fun onRowSelected(myViewHolder: _BaseTurnsViewHolder<T>) {
    }

    open fun onRowClear(myViewHolder: _BaseTurnsViewHolder<T>) {
        rv?.onItemsInteractionListener?.onItemMoved()
    }
}
