/*
 * Binds sort options in either a horizontal or a vertical layout, depending on rv.isHorz().
 * Horizontal rows show the selection with white icon and text on a cyan stroke; vertical rows only
 * tint the icon. Clicks handle selection inside this adapter: clear the old item and refresh its
 * row, set and refresh the new one, then notify the listener.
 */
package com.ss.scenes.base.rv.adapters

import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.ss.R
import com.ss.common.extensions.getColorAltFromApp
import com.ss.common.extensions.getColorFromApp
import com.ss.common.extensions.inflate
import com.ss.common.extensions.loadTintColor
import com.ss.scenes.base.rv.ItemsSorter
import com.ss.scenes.base.rv.widget.SortersRecyclerView

class SortersDelegateAdapter(
        rv: SortersRecyclerView
) : _BaseDelegateAdapter<ItemsSorter>(rv) {




    /**
     * Chosen per inflation, so the orientation must be settled before holders are created.
     */
    override val layoutRes get() = if (rv!!.isHorz()) R.layout.item_sorter_option_horz else R.layout.item_sorter_option
    override fun onCreateViewHolder(parent: ViewGroup) = TurnsViewHolder(parent)





    inner class TurnsViewHolder(
            parent: ViewGroup
    ) : _BaseTurnsViewHolder<ItemsSorter>(parent.inflate(layoutRes)) {
        override fun bind(item: ItemsSorter) {
            val itemView = itemView
            val rv = rv!!
            val isSelected = rv.selectedItem == item
            val titleTv = itemView.findViewById<AppCompatTextView>(R.id.sorter_item_title)
            val iconIv: AppCompatImageView = itemView.findViewById(R.id.sorter_item_icon)


            titleTv?.text = item.type.title




            // A type without an icon clears the image, so a recycled row does not keep the
            // previous option's icon.
            item.type.iconRes?.let {
                iconIv.setImageResource(it)
            } ?: iconIv.setImageDrawable(null)



            // Horizontal selected state is white icon and text on a cyan stroke, versus
            // subTextColor, mainTextColor and a dark gray stroke otherwise. Vertical rows only
            // switch the icon tint, between cyan and mainTextColor.
            if (rv.isHorz()) {
                iconIv.loadTintColor(
                        if (isSelected) getColorFromApp(R.color.ss_white)
                        else getColorAltFromApp(R.attr.subTextColor, itemView.context))

                titleTv.setTextColor(if (isSelected) getColorFromApp(R.color.ss_white)
                else getColorAltFromApp(R.attr.mainTextColor, itemView.context))

                itemView.setBackgroundResource(
                        if (isSelected) R.drawable.background_rounded_stroke_cyan
                        else R.drawable.background_rounded_stroke_dark_gray_theme)

            } else iconIv.loadTintColor(
                    if (isSelected) getColorFromApp(R.color.ss_cyan, itemView.context)
                    else getColorAltFromApp(R.attr.mainTextColor, itemView.context))


            itemView.setOnClickListener {
                // unselect old item
                rv.selectedItem?.let {
                    // The old position is looked up before clearing, because indexOf returns -1
                    // when the old item is no longer in items, and then no refresh is sent.
                    val oldItemPairedPos = rv.items.indexOf(it)
                    rv.selectedItem = null
                    if (oldItemPairedPos >= 0) rv.adapter?.notifyItemChanged(oldItemPairedPos)
                }





                // The new item is refreshed after selectedItem is set, so its bind sees it as
                // selected.
                rv.selectedItem = item
                rv.adapter?.notifyItemChanged(rv.items.indexOf(item))
                // The listener is told only after both rows are refreshed.
                rv.onItemsInteractionListener?.onItemSelected(item)
            }
        }
    }
}
