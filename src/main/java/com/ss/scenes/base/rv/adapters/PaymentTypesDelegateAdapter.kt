/*
 * Renders one selectable payment-type row in a list of payment types. Each bind sets the title,
 * shows the selected or unselected icon, picks a thick cyan border background and rebuilds the
 * list of feature lines. Which row counts as selected depends on the recycler view's selectedItem,
 * and a tap hands the item back to that view's selectNewItem. The holder inflates the layout that
 * layoutRes names.
 */
package com.ss.scenes.base.rv.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.backend.api.PaymentType
import com.ss.common.extensions.inflate
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.rv.widget.PaymentTypesRecyclerView

class PaymentTypesDelegateAdapter(rv: PaymentTypesRecyclerView) :
    _BaseDelegateAdapter<PaymentType>(rv) {
    inner class TurnsViewHolder(parent: ViewGroup) :
        _BaseTurnsViewHolder<PaymentType>(
            parent.inflate(
                layoutRes
            )
        ) {
        override fun bind(item: PaymentType) {
            item.also { type ->
                with(itemView) {
                    // The recycler view is required here: binding throws if the adapter has no
                    // view, unlike the other adapters, which return early.
                    val rv = rv!!
                    val selectedIcon = findViewById<View>(R.id.paymentTypeSelectedIcon)
                    val unSelectedIcon = findViewById<View>(R.id.paymentTypeUnSelectedIcon)
                    // Uses identity (===), not equality, so a row is selected only when it holds
                    // the very instance stored as selectedItem; an equal copy is drawn as
                    // unselected.
                    val isSelected = rv.selectedItem === type

                    findViewById<TextView>(R.id.paymentTypeTitle).text = type.title
                    selectedIcon?.showOrHide(isSelected)
                    unSelectedIcon?.showOrHide(!isSelected)
                    setBackgroundResource(if (isSelected) R.drawable.background_rounded_stroke_thick_cyan_dark_selectable_theme else R.drawable.background_rounded_stroke_thick_cyan_selectable_theme)
                    inflateDescription(findViewById(R.id.paymentTypeReasonsContainer), item)

                    // Only the selection request is made here; how this row and the others are
                    // redrawn afterwards is left to selectNewItem.
                    onClick { rv.selectNewItem(item) }
                }
            }
        }

        private fun inflateDescription(container: ViewGroup?, item: PaymentType) {
            container?.apply {
                // Holders are recycled, so old feature lines must be cleared first or they pile up
                // across binds; an empty features list leaves the container empty.
                removeAllViews()
                item.features.forEach { reason ->
                    container.inflate(R.layout.item_payment_type_description).let { section ->
                        container.addView(section)
                        // Each line is added to the container before its text is set, one inflated
                        // view per feature string.
                        initDescriptionUI(section, reason)
                    }
                }
            }
        }

        private fun initDescriptionUI(section: View?, feature: String) {
            section?.run { findViewById<TextView>(R.id.itemPaymentTypeDescription).text = feature }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<PaymentType> {
        return TurnsViewHolder(parent)
    }

    override val layoutRes: Int get() = R.layout.item_payment_type
}
