/*
 * Binds report reasons to spinner rows: each row, built from item_report_reason_spinner, shows the
 * reason's label in its android.R.id.text1 TextView.
 */
package com.ss.scenes.report

import android.content.Context
import android.view.View
import android.widget.TextView
import com.ss.R
import com.ss.common.backend.api.ReportReasonResponse
import com.ss.common.layout.BaseSpinnerItemsAdapter

class ReportReasonsSpinnerAdapter(context: Context, items: List<ReportReasonResponse>) : BaseSpinnerItemsAdapter<ReportReasonResponse>(context, items, R.layout.item_report_reason_spinner) {

  override fun initItemView(itemView: View, item: ReportReasonResponse) {
    with(item) {
      itemView.findViewById<TextView>(android.R.id.text1).text = label
    }
  }
}
