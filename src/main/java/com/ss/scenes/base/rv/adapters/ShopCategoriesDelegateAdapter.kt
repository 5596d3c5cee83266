/*
 * Shows ShopCategoryResponse rows with a title and a light icon. The chosen row is marked through
 * the view's selected state, not by changing views directly. A tap passes the category to the
 * recycler view's selectNewItem.
 */
package com.ss.scenes.base.rv.adapters

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.backend.api.ShopCategoryResponse
import com.ss.common.extensions.inflate
import com.ss.common.extensions.loadImgNullable
import com.ss.scenes.base.rv.widget.ShopCategoriesRecyclerView

/**
 * Shop categories with their icon; a tap selects the category.
 */
class ShopCategoriesDelegateAdapter(rv: ShopCategoriesRecyclerView) : _BaseDelegateAdapter<ShopCategoryResponse>(rv) {

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<ShopCategoryResponse> = TurnsViewHolder(parent)

    override val layoutRes: Int get() = R.layout.item_shop_category

    inner class TurnsViewHolder(parent: ViewGroup) : _BaseTurnsViewHolder<ShopCategoryResponse>(parent.inflate(layoutRes)) {

        override fun bind(item: ShopCategoryResponse) {
            val rv = rv!!
            itemView.findViewById<TextView>(R.id.shop_category_item_title).text = item.title
            // A null type or a null icon goes to loadImgNullable unchanged.
            itemView.findViewById<ImageView>(R.id.shop_category_item_icon).loadImgNullable(item.type?.iconLight)
            // Setting isSelected lets state-based drawables in item_shop_category mark the current
            // category.
            itemView.isSelected = rv.selectedItem == item

            itemView.onClick {
                rv.selectNewItem(item)
            }
        }
    }
}
