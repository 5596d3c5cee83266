/*
 * Lets an items list switch between its available sections through a bottom panel.
 * showSectionSwitchPanel opens the SwitchSection panel. If that returns a container, it fills the
 * panel's list with the wrapper's section types and marks the current one. Picking a section
 * closes the panel, records the type through switchSection, and then reloads the content.
 */
package com.ss.scenes.base.rv

import android.view.View
import com.ss.App
import com.ss.R
import com.ss.activities.main.BottomPanelType
import com.ss.activities.main.showOrHideBottomPanel
import com.ss.common.Constants
import com.ss.scenes.base.rv.widget.SectionsRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.common.model.ItemsType

fun ItemsListWrapperView.showSectionSwitchPanel() {
    App.activity.showOrHideBottomPanel(
        true,
        isFullScreenFragment = true,
        panelType = BottomPanelType.SwitchSection
    )?.let { prepareSectionSwitchPanel(it) }
}

private fun ItemsListWrapperView.prepareSectionSwitchPanel(panelContainer: View) =
    panelContainer.findViewById<SectionsRecyclerView>(R.id.bottom_switch_sections_rv).apply {
        localItems = this@prepareSectionSwitchPanel.getAvailableSections().map { it.itemsType }.toList()
        selectedItem = this@prepareSectionSwitchPanel.selectedSectionType
        onItemsInteractionListener = object : _BaseRecyclerView.ItemsInteractionListener<ItemsType> {
            override fun onItemSelected(item: ItemsType) {
                App.activity.showOrHideBottomPanel(
                    false,
                    isFullScreenFragment = true
                )
                // The section is switched before refreshContent, so the refresh sees the new type.
                this@prepareSectionSwitchPanel.switchSection(item)
                this@prepareSectionSwitchPanel.refreshContent()
            }
        }
        initRecyclerView(Constants.VERT)
        // Throws if the wrapper's rvInfo is null.
        start(this@prepareSectionSwitchPanel.rvInfo!!)
    }

fun ItemsListWrapperView.switchSection(item: ItemsType?) {
    selectedSectionType = item
    viewModel?.sectionType = item
    // A null type is still stored on the wrapper and the view model, but the adapter, title and
    // listener are left unchanged.
    if (item == null) return
    // Only vertical lists drop their adapter here; other orientations keep theirs.
    if (isVert()) rv.adapter = null
    itemsListTitle = item.stringValue
    onSectionSwappedkListener?.invoke()
}
