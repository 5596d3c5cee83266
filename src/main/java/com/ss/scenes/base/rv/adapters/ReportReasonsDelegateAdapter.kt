/*
 * Shows report reasons as a single-choice list. Each row compares its item with the recycler
 * view's selectedItem to pick its title colour and to show or hide the check icon. A tap passes
 * the item to selectNewItem, so the recycler view owns the selection.
 */
package com.ss.scenes.base.rv.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.backend.api.ReportReasonResponse
import com.ss.common.extensions.getColorAltFromApp
import com.ss.common.extensions.inflate
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.rv.widget.ReportReasonsRecyclerView

/**
 * Report reasons to pick one from; the selected row is marked and a tap selects the row's reason.
 */
class ReportReasonsDelegateAdapter(rv: ReportReasonsRecyclerView) : _BaseDelegateAdapter<ReportReasonResponse>(rv) {

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<ReportReasonResponse> = TurnsViewHolder(parent)

    override val layoutRes: Int get() = R.layout.item_report_reason

    inner class TurnsViewHolder(parent: ViewGroup) : _BaseTurnsViewHolder<ReportReasonResponse>(parent.inflate(layoutRes)) {

        override fun bind(item: ReportReasonResponse) {
            // The adapter's rv must be set whenever rows are bound.
            val rv = rv!!
            // The match uses ==, so it follows ReportReasonResponse's equals.
            val isSelected = rv.selectedItem == item
            val titleTv = itemView.findViewById<TextView>(R.id.report_reason_item_title)
            val selectedIcon = itemView.findViewById<View>(R.id.report_reason_item_icon_selected)

            titleTv.text = item.label
            titleTv.setTextColor(getColorAltFromApp(if (isSelected) R.attr.mainTextColor else R.attr.subTextColor, itemView.context))
            selectedIcon.showOrHide(isSelected)

            // The listener is set again on every bind, so a recycled row always selects the item
            // it shows now.
            itemView.onClick {
                rv.selectNewItem(item)
            }
        }
    }
}
