/*
 * Renders one shop product row whose layout and extra fields depend on the list's current shop
 * category. The layout is picked when a holder is inflated. bind then fills the fields every
 * category shares (title, category subtitle, image, discount badge, selection icons, and the price
 * split into whole and cents parts), wires the click to rv.selectNewItem, and last calls a
 * per-category helper that can overwrite those fields. Holders read two pieces of state from the
 * recycler view: shopCategory and selectedItem.
 */
package com.ss.scenes.base.rv.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ss.R
import com.ss.common.backend.api.ShopProductResponse
import com.ss.common.extensions.inflate
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.rv.widget.ShopProductsRecyclerView
import com.ss.scenes.payment.ShopCategoryType
import java.text.DecimalFormat

class ShopProductsDelegateAdapter(
        rv: ShopProductsRecyclerView
): _BaseDelegateAdapter<ShopProductResponse>(rv) {

    /**
     * This is read each time a holder is inflated, so a category change only affects holders
     * created after it. Categories not listed here, and a null category, get the default layout.
     */
    override val layoutRes: Int get() {
        val dis = (rv as ShopProductsRecyclerView).shopCategory
        return when (dis) {
            ShopCategoryType.DISTRIBUTE -> R.layout.item_shop_product_distribute
            ShopCategoryType.MEMBERSHIP -> R.layout.item_shop_product_membership
            ShopCategoryType.PROMOTIONS -> R.layout.item_shop_product_promotions
            ShopCategoryType.GMG -> R.layout.item_shop_product_gmg
            ShopCategoryType.CREDITS -> R.layout.item_shop_product_credits
            ShopCategoryType.SNAPICON -> R.layout.item_shop_product_snapicon
            ShopCategoryType.MERCHANDISE -> R.layout.item_shop_product_merchandise
            else -> R.layout.item_shop_product_default
        }
    }



    override fun onCreateViewHolder(parent: ViewGroup) = TurnsViewHolder(parent)




    inner class TurnsViewHolder(
            parent: ViewGroup
    ) : _BaseTurnsViewHolder<ShopProductResponse>(parent.inflate(layoutRes)) {

        // Most lookups are nullable because each category layout holds only some of these ids, and
        // a view that is absent is simply skipped.
        override fun bind(item: ShopProductResponse) {
            val itemView = itemView
            val rv = rv!! as ShopProductsRecyclerView
            val dis = rv.shopCategory
            val titleTv : TextView? = itemView.findViewById(R.id.shopProductTitle)
            val descriptionTv : TextView? = itemView.findViewById(R.id.shopProductSubtitle)
            val buyBtn : TextView? = itemView.findViewById(R.id.shopProductButton)
            val discountContainer : View? = itemView.findViewById(R.id.shopProductDiscountContainer)
            val discountTv : TextView? = itemView.findViewById(R.id.shopProductDiscountView)
            val imageView : ImageView? = itemView.findViewById(R.id.shopProductImage)


            titleTv?.text = item.name
            dis?.subTitle?.let { descriptionTv?.setText(it) }
            imageView?.loadImg(item.photo, false)


            // A null discount counts as zero and hides the badge. GONE rather than INVISIBLE, so
            // the badge takes no space.
            if ((item.discount ?: 0.0) > 0.0) {
                discountContainer?.visibility = View.VISIBLE
                discountTv?.text = "Save " + item.formattedDiscount
            } else {
                discountContainer?.visibility = View.GONE
            }


            // selection
            val isSelected = item == rv.selectedItem
            // Selection is equality against rv.selectedItem. The two icons are always toggled
            // opposite, so exactly one of them shows.
            val selectedIcon : View? = itemView.findViewById(R.id.shopProductSelectedIcon)
            val unSelectedIcon : View? = itemView.findViewById(R.id.shopProductUnSelectedIcon)
            selectedIcon?.showOrHide(isSelected)
            unSelectedIcon?.showOrHide(!isSelected)


            // price
            val priceTv : TextView? = itemView.findViewById(R.id.shopProductPriceFirst)
            val priceDecTv : TextView? = itemView.findViewById(R.id.shopProductPriceSecond)

            // Amounts are handled as minor units, with localAmount preferred over amount and 0
            // when both are missing. For example, 1299 gives whole part 12 and remainder 99, shown
            // as "12" and ".99". 1205 gives "12" and ".05", because the "00" pattern pads to two
            // digits.
            val priceCentsDouble: Long = (item.localAmount ?: item.amount?.toLong()) ?: 0L
            val priceDouble: Long = priceCentsDouble / 100
            // Subtracting 100 times the whole part leaves the cents remainder (1299 - 1200 = 99).
            val priceDecDouble: Long = ((item.localAmount ?: item.amount?.toLong()) ?: 0L) - 100 * priceDouble

            priceTv?.text = priceDouble.toString()
            priceDecTv?.text = "." + DecimalFormat("00").format(priceDecDouble)

            // click events
            val hasSeparateBuyBtn = buyBtn != null
            // The click only selects the product. It goes on the buy button when the layout has
            // one, otherwise on the whole row.
            val clickListener = View.OnClickListener {
                rv.selectNewItem(item)
            }
            buyBtn?.setOnClickListener(clickListener)
            if (!hasSeparateBuyBtn) {
                itemView.setOnClickListener(clickListener)
            }

            // Category helpers run after the shared binding, so they may replace the title,
            // subtitle or price views set above.
            when(rv.shopCategory) {
                ShopCategoryType.DISTRIBUTE -> prepareDistributeRV(item)
                ShopCategoryType.MEMBERSHIP -> prepareMembershipRV(item)
                ShopCategoryType.PROMOTIONS -> preparePromotionsRV(item)
                ShopCategoryType.GMG -> prepareGmgRV(item)
                ShopCategoryType.CREDITS -> prepareCreditsRV(item)
                ShopCategoryType.SNAPICON -> prepareSnapiconRV(item)
                ShopCategoryType.MERCHANDISE -> prepareMerchandiseRV(item)
                else -> {}
            }
        }



        private fun prepareDistributeRV(item: ShopProductResponse) {
            val itemView = itemView

            // The lookup is non-null, so the distribute layout must contain shopProductQuantity,
            // or this assignment throws.
            val quantityTv : TextView = itemView.findViewById(R.id.shopProductQuantity)

            // A missing details object or quantity shows "0".
            val quantity = item.details?.quantity ?: 0
            quantityTv.text = quantity.toString()
        }

        private fun prepareMembershipRV(item: ShopProductResponse) {
            val itemView = itemView

            val titleTv : TextView? = itemView.findViewById(R.id.shopProductTitle)
            val pricePeriodTv : TextView? = itemView.findViewById(R.id.shopProductPricePeriod)
            val priceSignTv : TextView? = itemView.findViewById(R.id.shopProductPriceSign)
            // For memberships, the title becomes the duration adjective, and the period label is
            // prefixed with "/ ".
            val duration = item.membershipDuration

            titleTv?.text = duration?.type?.adjective
            pricePeriodTv?.text = "/ " + duration?.type?.noun

            val price = item.localAmount
            // The currency sign is written only when a local amount exists; otherwise the sign
            // view keeps its layout text.
            if (price != null) {
                price.toLong()
                priceSignTv?.text = item.localCurrencySign ?: ""
            }
        }

        private fun preparePromotionsRV(item: ShopProductResponse) {
            val itemView = itemView
            val titleTv : TextView? = itemView.findViewById(R.id.shopProductTitle)
        }

        private fun prepareGmgRV(item: ShopProductResponse) {
            val itemView = itemView
            val titleTv : TextView? = itemView.findViewById(R.id.shopProductTitle)
        }

        private fun prepareCreditsRV(item: ShopProductResponse) {
            val itemView = itemView




            // These two lookups are non-null, so the credits layout must have both the title and
            // the second price view.
            val titleTv = itemView.findViewById<TextView>(R.id.shopProductTitle)
            // The cents part is shown only when the amount is not a whole number of units. For
            // example, 500 hides it and shows just "5", while 550 shows ".50".
            val priceDecTv = itemView.findViewById<TextView>(R.id.shopProductPriceSecond)
            val priceSignTv : TextView? = itemView.findViewById(R.id.shopProductPriceSign)


            // set title
            titleTv.text = (item.quantity ?: item.name).toString()



            // set price
            priceDecTv.showOrHide((item.localAmount ?: item.amount?.toLong() ?: 0L) % 100 != 0L)


            val price = item.localAmount
            if (price != null) {
                price.toLong()
                // As for memberships, the sign is tied to the presence of localAmount.
                priceSignTv?.text = item.localCurrencySign ?: ""
            }
        }

        private fun prepareSnapiconRV(item: ShopProductResponse) {
            val itemView = itemView

            val titleTv : TextView? = itemView.findViewById(R.id.shopProductTitle)
            val subtitleTv : TextView? = itemView.findViewById(R.id.shopProductSubtitle)
            // The view named imageView here is the row container, and it gets the background.
            val imageView = itemView.findViewById<View>(R.id.shopProductContainer)


            // Reapplied on every bind, so a recycled holder drops the selected background once its
            // item is no longer the selected one.
            val bg = if (item == rv!!.selectedItem) R.drawable.background_rounded_stroke_thick_cyan_dark_selectable_theme
            else R.drawable.background_rounded_stroke_thick_cyan_selectable_theme

            imageView.setBackgroundResource(bg)
        }

        private fun prepareMerchandiseRV(item: ShopProductResponse) {
            val itemView = itemView

            val titleTv : TextView? = itemView.findViewById(R.id.shopProductTitle)
            // The subtitle set from the category in bind is replaced here by the formatted price.
            val descriptionTv = itemView.findViewById<TextView>(R.id.shopProductSubtitle)

            // set price
            descriptionTv.text = item.formattedPrice
        }


    }

}
