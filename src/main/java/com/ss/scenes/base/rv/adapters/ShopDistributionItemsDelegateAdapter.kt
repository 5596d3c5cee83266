/*
 * Fills one shared row layout with two kinds of ShopDistributionItem. Method rows show the type's
 * title, its description and an icon. Product rows show the product's name, its quantity and its
 * photo. The description is then hidden when it is empty, and a tap only reports the item to the
 * recycler view's listener.
 */
package com.ss.scenes.base.rv.adapters

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.backend.api.ShopDistributionItem
import com.ss.common.backend.api.ShopDistributionMethodItem
import com.ss.common.backend.api.ShopDistributionProductItem
import com.ss.common.extensions.inflate
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.loadImgNullable
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.rv.widget.ShopDistributionItemsRecyclerView

/**
 * Ways to give a member something: method rows (title, description, icon) and rows of products the
 * user owns and can hand out (name, photo, quantity). A tap reports the row to the listener.
 */
class ShopDistributionItemsDelegateAdapter(rv: ShopDistributionItemsRecyclerView) : _BaseDelegateAdapter<ShopDistributionItem>(rv) {

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<ShopDistributionItem> = TurnsViewHolder(parent)

    override val layoutRes: Int get() = R.layout.item_shop_distribution_item

    inner class TurnsViewHolder(parent: ViewGroup) : _BaseTurnsViewHolder<ShopDistributionItem>(parent.inflate(layoutRes)) {

        override fun bind(item: ShopDistributionItem) {
            val rv = rv!!
            val iconIv = itemView.findViewById<ImageView>(R.id.shop_distribution_item_icon)
            val titleTv = itemView.findViewById<TextView>(R.id.shop_distribution_item_title)
            val descriptionTv = itemView.findViewById<TextView>(R.id.shop_distribution_item_description)

            // The row is filled from whichever of the two subtypes the item is.
            when (item) {
                is ShopDistributionMethodItem -> {
                    titleTv.text = item.type.title
                    descriptionTv.text = item.type.description
                    iconIv.loadImgNullable(item.icon)
                }
                is ShopDistributionProductItem -> {
                    val product = item.item?.product
                    titleTv.text = product?.name
                    // A quantity of 3 gives "x3". A missing item or quantity leaves the text null,
                    // which the line below hides.
                    descriptionTv.text = item.item?.quantity?.let { "x$it" }
                    iconIv.loadImg(product?.photo, false)
                }
            }
            // This runs after both branches, so a method with no description and a product with no
            // quantity both lose the empty line.
            descriptionTv.showOrHide(!descriptionTv.text.isNullOrEmpty())

            itemView.onClick {
                // The tap changes no selection here; with no listener set, nothing happens.
                rv.onItemsInteractionListener?.onItemSelected(item)
            }
        }
    }
}
