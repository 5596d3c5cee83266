/*
 * Renders each ItemsType section option as a horizontal row in a SwitchableSectionsRecyclerView.
 * The holder compares the item with the recycler's selectedItem, colors the title with the main or
 * sub text color attribute and shows the mark only on the active row. A tap passes the item to
 * rv.selectNewItem.
 */
package com.ss.scenes.base.rv.adapters

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.extensions.getColorAltFromApp
import com.ss.common.extensions.getStringFromApp
import com.ss.common.extensions.inflate
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.rv.widget.SwitchableSectionsRecyclerView
import com.ss.scenes.common.model.ItemsType

class SwitchableSectionsDelegateAdapter(rv: SwitchableSectionsRecyclerView)
    : _BaseDelegateAdapter<ItemsType>(rv) {

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<ItemsType> = TurnsViewHolder(parent)

    override val layoutRes: Int get() = R.layout.item_switchable_section_option_horz

    inner class TurnsViewHolder(parent: ViewGroup) : _BaseTurnsViewHolder<ItemsType>(parent.inflate(layoutRes)) {

        override fun bind(item: ItemsType) {
            // The base rv is nullable, but this adapter's constructor always supplies one, so the
            // assertion holds for holders it creates.
            val rv = rv!!
            // This compares by identity, so an equal but different ItemsType instance is drawn as
            // inactive.
            val isActive = rv.selectedItem === item
            val titleText = itemView.findViewById<TextView>(R.id.switchable_section_item_title)
            val availableMark = itemView.findViewById<View>(R.id.switchable_section_item_icon)
            // The short label wins, and stringRes is used when shortStringRes is null.
            titleText.text = getStringFromApp(item.shortStringRes ?: item.stringRes)
            titleText.setTextColor(ColorStateList.valueOf(
                    getColorAltFromApp(if (isActive) R.attr.mainTextColor else R.attr.subTextColor, itemView.context)
            ))
            availableMark.showOrHide(isActive, false)
            // The listener is set again on every bind, so a recycled row selects the item it
            // currently shows.
            itemView.onClick {
                rv.selectNewItem(item)
            }
        }
    }
}
