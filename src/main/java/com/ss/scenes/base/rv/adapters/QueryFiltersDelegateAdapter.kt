/*
 * Draws the icon row for query filters and toggles them on tap. Each filter belongs to a numbered
 * group, and selecting one removes any other selected filter of that group from the recycler
 * view's shared selectedItems. Every row whose state changes is refreshed through the adapter, and
 * the listener is told about the tapped item afterwards.
 */
package com.ss.scenes.base.rv.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.backend.api.QueryFilterType
import com.ss.common.extensions.getColorAltFromApp
import com.ss.common.extensions.getColorFromApp
import com.ss.common.extensions.inflate
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.loadTintColor
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.rv.widget.QueryFiltersRecyclerView

class QueryFiltersDelegateAdapter(rv: QueryFiltersRecyclerView) :
    _BaseDelegateAdapter<QueryFilterType>(rv) {
    inner class TurnsViewHolder(parent: ViewGroup) :
        _BaseTurnsViewHolder<QueryFilterType>(
            parent.inflate(
                layoutRes
            )
        ) {
        override fun bind(item: QueryFilterType) {
            with(itemView) {
                val rv = rv ?: return
                // The selection is read once at bind time; the click handler relies on this
                // captured value and on the rebind that notifyItemChanged causes.
                val isSelected = rv.selectedItems.contains(item)
                val imageView = findViewById<ImageView>(R.id.query_filter_icon_view)
                val separator = findViewById<View>(R.id.query_filter_separator)
                // Selected icons are tinted with the app's cyan color; unselected ones use the
                // color from the theme attribute filterIconColor.
                val color = if (isSelected) getColorFromApp(R.color.ss_cyan, context)
                            else getColorAltFromApp(R.attr.filterIconColor, context)

                imageView.loadImg(item.imageRes, true)
                imageView.loadTintColor(color)
                // The separator appears only on filters whose group is 2.
                separator.showOrHide(item.group == 2)

                onClick {
                    if (!isSelected) {
                        // Only one filter per group stays selected
                        rv.selectedItems.toList().filter { (it as QueryFilterType).group == item.group }.forEach {
                            rv.selectedItems.remove(it)

                            val position = rv.items.indexOf(it)

                            // Skips the refresh when the removed filter is not among the current
                            // items.
                            if (position >= 0) rv.adapter?.notifyItemChanged(position)
                        }

                        rv.selectedItems.add(item)
                    } else {
                        rv.selectedItems.remove(item)
                    }

                    // Refreshes the tapped row so the new tint shows, then reports the tap whether
                    // it selected or deselected.
                    rv.adapter?.notifyItemChanged(rv.items.indexOf(item))
                    rv.onItemsInteractionListener?.onItemSelected(item)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<QueryFilterType> {
        return TurnsViewHolder(parent)
    }

    override val layoutRes: Int get() = R.layout.item_query_filter
}
