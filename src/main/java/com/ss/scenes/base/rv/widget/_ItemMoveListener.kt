/*
 * Plugs into ItemTouchHelper as its Callback. A content row can be dragged in all four directions
 * and never swiped. While a row is dragged, each swap with another row sends both adapter
 * positions to the delegate adapter. A drag starting calls onRowSelected, and its end calls
 * onRowClear, always after ItemTouchHelper has reset the view.
 */
package com.ss.scenes.base.rv.widget

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.ss.common.Constants
import com.ss.scenes.base.rv.adapters.ViewType
import com.ss.scenes.base.rv.adapters._BaseDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseTurnsViewHolder

/**
 * Drag and drop of content rows (long press) for lists with isDragAndDropEnabled; the move itself
 * and the start/end of a drag are handed to the content delegate adapter. The loading row stays put.
 */
class _ItemMoveListener<T : ViewType>(private val delegateAdapter: _BaseDelegateAdapter<T>) : ItemTouchHelper.Callback() {

    override fun isLongPressDragEnabled() = true

    override fun isItemViewSwipeEnabled() = false

    /**
     * Zero flags make a loading row immovable. The second argument, 0, allows no swipe direction.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        if (viewHolder.itemViewType == Constants.LOADING) 0
        else makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // The positions are read at the moment of the swap, so each call moves the row by one step
        // past its target.
        delegateAdapter.onRowMoved(viewHolder.adapterPosition, target.adapterPosition)
        // Returning true tells ItemTouchHelper the move happened, so it keeps tracking from the
        // new position.
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // When the drag ends the state becomes idle and viewHolder may be null, so only a non-idle
        // state reaches onRowSelected. The cast to T is unchecked.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder is _BaseTurnsViewHolder<*>) {
            delegateAdapter.onRowSelected(viewHolder as _BaseTurnsViewHolder<T>)
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        // super runs first so the row's default drawing is restored before onRowClear sees it.
        super.clearView(recyclerView, viewHolder)
        if (viewHolder is _BaseTurnsViewHolder<*>) {
            delegateAdapter.onRowClear(viewHolder as _BaseTurnsViewHolder<T>)
        }
    }
}
