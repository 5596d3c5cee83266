/*
 * Binds info spinner items for a snap-amount spinner, using one layout for the closed spinner and
 * another for dropdown rows. Each row shows the item's title in text1 and gets 2dp of horizontal
 * padding while keeping its vertical padding.
 */
package com.ss.scenes.user.view

import android.content.Context
import android.view.View
import android.widget.TextView
import com.mcxiaoke.koi.ext.dpToPx
import com.ss.R
import com.ss.common.backend.api.InfoSpinnerItem
import com.ss.common.layout.BaseSpinnerItemsAdapter

class SnapAmountSpinnerAdapter(
		context: Context,
		items: List<InfoSpinnerItem>
) : BaseSpinnerItemsAdapter<InfoSpinnerItem>(context, items, R.layout.item_snap_amount_spinner, R.layout.item_snap_amount_spinner_dropdown) {

	override fun initItemView(itemView: View, item: InfoSpinnerItem) {
		with(itemView) {
			itemView.findViewById<TextView>(android.R.id.text1).setText(item.title)
			itemView.setPadding(dpToPx(2), itemView.paddingTop, dpToPx(2), itemView.paddingBottom)
		}
	}

}
