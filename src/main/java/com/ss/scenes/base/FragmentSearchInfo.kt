/*
 * Holds search visibility, tag mode and query text for a fragment.
 */
package com.ss.scenes.base

data class FragmentSearchInfo(
    var isSearchVisible: Boolean = false,
    var isSearchByTag: Boolean = false,
    var searchText: String = ""
)
