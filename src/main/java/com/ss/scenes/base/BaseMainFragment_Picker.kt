/*
 * Opens the info-picker bottom panel from any BaseFragment, fills its recycler view with the given
 * items and selection, and starts it with the fragment's rvInfo. Choosing an item runs
 * onSelectAction and closes the panel. Nothing happens if the panel cannot be shown or does not
 * contain the picker view.
 */
package com.ss.scenes.base

import com.ss.R
import com.ss.activities.main.BottomPanelType
import com.ss.common.Constants
import com.ss.common.backend.api.InfoSpinnerItem
import com.ss.scenes.base.rv.widget.InfoPickerRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView

fun <T : InfoSpinnerItem> BaseFragment.showInfoPickerPanel(items: List<T>?, selectedItem: T?, onSelectAction: (T) -> Unit) {
    val pickerPanel = showOrHideBottomPanel(true, bottomPanelType = BottomPanelType.InfoPicker) ?: return
    val rv = pickerPanel.findViewById<InfoPickerRecyclerView>(R.id.info_picker_rv) ?: return

    rv.localItems = items
    rv.selectedItem = selectedItem
    rv.onItemsInteractionListener = object : _BaseRecyclerView.ItemsInteractionListener<InfoSpinnerItem> {
        override fun onItemSelected(item: InfoSpinnerItem) {
            @Suppress("UNCHECKED_CAST")
            onSelectAction(item as T)

            showOrHideBottomPanel(false)
        }
    }

    rv.initRecyclerView(Constants.VERT)
    rv.start(rvInfo, hasFixedSize = true)
}
