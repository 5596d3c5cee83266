/*
 * Spinner adapter that writes each InfoSpinnerItem's title into the report-reason item layout. The
 * base adapter supplies the list and the layout inflation.
 */
package com.ss.scenes.payment

import android.content.Context
import android.view.View
import android.widget.TextView

import com.ss.R
import com.ss.common.backend.api.InfoSpinnerItem
import com.ss.common.layout.BaseSpinnerItemsAdapter

class SimpleSpinnerAdapter(context: Context, items: List<InfoSpinnerItem>) : BaseSpinnerItemsAdapter<InfoSpinnerItem>(context, items, R.layout.item_report_reason_spinner) {

    override fun initItemView(itemView: View, item: InfoSpinnerItem) {
        // The item layout must contain android.R.id.text1.
        itemView.findViewById<TextView>(android.R.id.text1).text = item.title
    }
}
