/*
 * Spinner adapter for InfoSpinnerItem lists: the base adapter supplies rows, and initItemView
 * fills each row's text1 view with the item's title.
 */
package com.ss.scenes.user.view

import android.content.Context
import android.view.View
import android.widget.TextView
import com.ss.common.backend.api.InfoSpinnerItem
import com.ss.common.layout.BaseSpinnerItemsAdapter

class UserInfoSpinnerAdapter(
        context: Context,
        items: List<InfoSpinnerItem>
) :
        BaseSpinnerItemsAdapter<InfoSpinnerItem>(context, items) {

    override fun initItemView(itemView: View, item: InfoSpinnerItem) {
        // The row layout must contain android.R.id.text1.
        itemView.findViewById<TextView>(android.R.id.text1).text = item.title
    }
}
