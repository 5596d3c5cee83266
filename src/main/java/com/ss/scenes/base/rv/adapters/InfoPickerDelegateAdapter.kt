/*
 * Binds InfoSpinnerItem rows for an InfoPickerRecyclerView, picking a vertical, a tabbed
 * horizontal or a plain horizontal layout. A row counts as selected when it equals the list's
 * selectedItem. That flag sets the three icons and the title colour, and a tap calls the list's
 * selectNewItem, so the list owns the selection.
 */
package com.ss.scenes.base.rv.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ss.R
import com.ss.common.backend.api.InfoSpinnerItem
import com.ss.common.extensions.getColorAltFromApp
import com.ss.common.extensions.getColorFromApp
import com.ss.common.extensions.inflate
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.rv.widget.InfoPickerRecyclerView

class InfoPickerDelegateAdapter(rv: InfoPickerRecyclerView) :
        _BaseDelegateAdapter<InfoSpinnerItem>(rv) {

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<InfoSpinnerItem> =
            TurnsViewHolder(parent)

    /**
     * Vertical orientation takes priority over isTabLayoutStyle. Because of the safe cast, a list
     * that is not an InfoPickerRecyclerView gets the plain horizontal layout.
     */
    override val layoutRes: Int get() = if (rv?.isVert() == true) R.layout.item_info_picker else
        if ((rv as? InfoPickerRecyclerView)?.isTabLayoutStyle == true) R.layout.item_info_picker_horizontal_tab else R.layout.item_info_picker_horizontal

    inner class TurnsViewHolder(
            parent: ViewGroup
    ) : _BaseTurnsViewHolder<InfoSpinnerItem>(parent.inflate(layoutRes)) {

        override fun bind(item: InfoSpinnerItem) {
            // rv is asserted non-null once per bind, and that same reference is captured by the
            // click listener.
            val adapterRV = rv!!

            with(itemView) {
                val infoPickerTitle = findViewById<TextView>(R.id.infoPickerTitle)
                val infoPickerSelectedIcon = findViewById<View>(R.id.infoPickerSelectedIcon)
                val infoPickerUnSelectedIcon = findViewById<View>(R.id.infoPickerUnSelectedIcon)
                val infoPickerSelectionIcon = findViewById<View>(R.id.infoPickerSelectionIcon)

                // The comparison uses ==, so it depends on the item's equals rather than on
                // identity.
                val selected = adapterRV.selectedItem == item
                infoPickerSelectedIcon?.showOrHide(selected)
                infoPickerUnSelectedIcon?.showOrHide(!selected)
                // Unlike the other two icons, this one is hidden with gone = false.
                infoPickerSelectionIcon?.showOrHide(selected, gone = false)
                infoPickerTitle?.run {
                    text = item.title

                    // Vertical lists show the selected title in the app's cyan and other titles in
                    // mainTextColor. Horizontal lists use mainTextColor for the selected row and
                    // subTextColor for the rest.
                    val color = if (adapterRV.isVert()) {
                        if (selected) getColorFromApp(R.color.ss_cyan, itemView.context) else getColorAltFromApp(R.attr.mainTextColor, itemView.context)
                    } else {
                        getColorAltFromApp(if (selected) R.attr.mainTextColor else R.attr.subTextColor, itemView.context)
                    }
                    setTextColor(color)
                }

                setOnClickListener {
                    adapterRV.selectNewItem(item)
                }
            }
        }
    }
}
