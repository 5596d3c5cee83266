/*
 * Lists the ItemsType sections in the switch panel by their stringValue. A row compares itself
 * with the recycler view's selectedItem to choose its title colour and icon visibility. A tap
 * hands the section to selectNewItem.
 */
package com.ss.scenes.base.rv.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.extensions.getColorAltFromApp
import com.ss.common.extensions.inflate
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.rv.widget.SectionsRecyclerView
import com.ss.scenes.common.model.ItemsType

/**
 * The sections of a list in the switch panel, with their full names; the current one is marked.
 */
class SectionsDelegateAdapter(rv: SectionsRecyclerView) : _BaseDelegateAdapter<ItemsType>(rv) {

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<ItemsType> = TurnsViewHolder(parent)

    override val layoutRes: Int get() = R.layout.item_section_option

    inner class TurnsViewHolder(parent: ViewGroup) : _BaseTurnsViewHolder<ItemsType>(parent.inflate(layoutRes)) {

        override fun bind(item: ItemsType) {
            // Binding needs the adapter's rv to be set.
            val rv = rv!!
            val isSelected = rv.selectedItem == item
            val titleTv = itemView.findViewById<TextView>(R.id.section_item_title)
            val selectedIcon = itemView.findViewById<View>(R.id.section_item_icon)

            // The row shows stringValue, the section's full name.
            titleTv.text = item.stringValue
            titleTv.setTextColor(getColorAltFromApp(if (isSelected) R.attr.mainTextColor else R.attr.subTextColor, itemView.context))
            selectedIcon.showOrHide(isSelected)

            // The click is bound on each bind, so a recycled row selects its current section.
            itemView.onClick {
                rv.selectNewItem(item)
            }
        }
    }
}
