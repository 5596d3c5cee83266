/*
 * Binds a single-layout row for one recipient type, showing its title and a selected or unselected
 * icon. Clicks hand the item to rv.selectNewItem.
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
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.recorder.base.ShopRecipientType

class ShopRecipientTypesDelegateAdapter(
        rv: _BaseRecyclerView<ShopRecipientType>
) : _BaseDelegateAdapter<ShopRecipientType>(rv) {




    override fun onCreateViewHolder(parent: ViewGroup) = TurnsViewHolder(parent)
    override val layoutRes get() = R.layout.item_shop_recipient_type




    inner class TurnsViewHolder(
            parent: ViewGroup
    ) : _BaseTurnsViewHolder<ShopRecipientType>(parent.inflate(layoutRes)) {
        override fun bind(item: ShopRecipientType) {
            val itemView = itemView
            val rv = rv!!
            // Selection is equality against rv.selectedItem. The title uses theme attributes,
            // mainTextColor when selected and subTextColor otherwise, so it follows the current
            // theme.
            val isSelected = rv.selectedItem == item
            val titleTv: TextView = itemView.findViewById(R.id.recording_privacy_item_title)
            val selectedIcon: View = itemView.findViewById(R.id.recording_privacy_item_icon_selected)
            val unSelectedIcon : View = itemView.findViewById(R.id.recording_privacy_item_icon_unselected)



            titleTv.text = item.stringValue
            titleTv.setTextColor(
                    getColorAltFromApp(
                    if (isSelected) R.attr.mainTextColor else R.attr.subTextColor,
                    itemView.context
                    )
            )
            selectedIcon.showOrHide(isSelected)
            unSelectedIcon.showOrHide(!isSelected)

            // The listener is reassigned on every bind, so a recycled row always selects the item
            // it currently shows.
            itemView.onClick {
                rv.selectNewItem(item)
            }
        }
    }
}
