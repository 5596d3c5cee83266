/*
 * Finds a sorter by type. switchSorter stores the match, or null if there is none, then redraws
 * the sorter UI.
 */
package com.ss.scenes.base.rv

// - Sorters

fun List<ItemsSorter>.getBySorterType(type: ItemsSorterType?) =
    find { it.type == type }

fun ItemsListWrapperView.switchSorter(type: ItemsSorterType?) {
    selectedSorter = sortersList?.getBySorterType(type)
    refreshSortersUI()
}
