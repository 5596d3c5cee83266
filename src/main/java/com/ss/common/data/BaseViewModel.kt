package com.ss.common.data

import androidx.lifecycle.ViewModel
import com.ss.common.backend.api.QueryFilterType
import com.ss.scenes.base.rv.ItemsSorterType
import com.ss.scenes.base.rv.ItemsSpecialSorter
import com.ss.scenes.base.rv.adapters.ViewType
import com.ss.scenes.common.model.ItemsType

/**
 * Keeps one list widget's state across view re-creation: its loaded items, paging and the chosen
 * sorter, section and filters. The widget loads through BackendManager and writes the state here.
 */
open class BaseViewModel<T : ViewType> : ViewModel() {
    var itemsList: List<T>? = null
    var page: Int? = null
    var total: Int? = null
    var fullyLoaded: Boolean? = null
    var scrollPosition: Int? = null
    var sorterType: ItemsSorterType? = null
    var specialSorter: ItemsSpecialSorter? = null
    var sectionType: ItemsType? = null
    var queryFilters: List<QueryFilterType>? = null
}
