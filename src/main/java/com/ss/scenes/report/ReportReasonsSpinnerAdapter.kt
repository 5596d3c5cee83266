package com.ss.scenes.report

import android.content.Context
import android.view.View
import android.widget.TextView
import com.ss.R
import com.ss.common.backend.api.ReportReasonResponse
import com.ss.common.layout.BaseSpinnerItemsAdapter

class ReportReasonsSpinnerAdapter(context: Context, items: List<ReportReasonResponse>) : BaseSpinnerItemsAdapter<ReportReasonResponse>(context, items, R.layout.item_report_reason_spinner) {

  /**
   * The item may be null, which leaves the text empty.
   */
  override fun initItemView(itemView: View, item: ReportReasonResponse?) {
    with(item) {
      (itemView.findViewById(android.R.id.text1) as TextView).text = this?.label
    }
  }
}
