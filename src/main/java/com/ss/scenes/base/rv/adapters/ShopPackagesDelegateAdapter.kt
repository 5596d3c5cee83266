/*
 * Shows each ShopProductResponse as one package row in item_shop_package, with its name and
 * formatted price, and marks the row that equals the list's selectedItem. The holder reaches the
 * owning ShopPackagesRecyclerView through the adapter's rv and reports taps back to it.
 */
package com.ss.scenes.base.rv.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.backend.api.ShopProductResponse
import com.ss.common.extensions.inflate
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.rv.widget.ShopPackagesRecyclerView

/**
 * The packages (options) of one product with their prices; the chosen one is marked and a tap
 * selects a package.
 */
class ShopPackagesDelegateAdapter(rv: ShopPackagesRecyclerView) : _BaseDelegateAdapter<ShopProductResponse>(rv) {

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<ShopProductResponse> = TurnsViewHolder(parent)

    override val layoutRes: Int get() = R.layout.item_shop_package

    inner class TurnsViewHolder(parent: ViewGroup) : _BaseTurnsViewHolder<ShopProductResponse>(parent.inflate(layoutRes)) {

        override fun bind(item: ShopProductResponse) {
            // rv is nullable here, so binding while it is unset throws a NullPointerException.
            val rv = rv!!
            // The check uses ==, so any item equal to selectedItem is marked, and no row is marked
            // while selectedItem is null.
            val isSelected = rv.selectedItem == item
            itemView.findViewById<TextView>(R.id.shop_package_title).text = item.name
            itemView.findViewById<TextView>(R.id.shop_package_price).text = item.formattedPrice
            // Exactly one of the two icons is visible for each row.
            itemView.findViewById<View>(R.id.shop_package_icon_selected).showOrHide(isSelected)
            itemView.findViewById<View>(R.id.shop_package_icon_unselected).showOrHide(!isSelected)

            // The listener is set again on every bind, so a recycled row selects the item it shows
            // now.
            itemView.onClick {
                rv.selectNewItem(item)
            }
        }
    }
}
