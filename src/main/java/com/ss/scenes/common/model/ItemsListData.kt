/*
 * Holds one items list's settings (type, sorters, search and query text, title, ids and display
 * flags) as a Serializable value, plus a helper that strips braces wrapping the query.
 */
package com.ss.scenes.common.model

import com.ss.scenes.base.rv.ItemsSorter
import com.ss.scenes.base.rv.ItemsSpecialSorter
import java.io.Serializable

/**
 * Only itemsType is required; every other field has a default.
 */
data class ItemsListData(
        val itemsType: ItemsType,
        val sortersList: List<ItemsSorter>? = null,
        val selectedSorter: ItemsSorter? = null,
        val specialSorter: ItemsSpecialSorter? = null,
        val searchText: String? = null,
        val query: String? = null,
        val title: String? = null,
        val userId: Int? = null,
        val itemId: Int? = null,
        val itemUUId: String? = null,
        val isCurrentUser: Boolean = true,
        val isSearchEnabled: Boolean = false,
        val isSearchResultContainer: Boolean = true,
        val hasThreeDotsButton: Boolean = true
) : Serializable

/**
 * Each brace is removed only if present at that end: "{abc}" gives "abc", "{abc" gives "abc", and
 * a null query stays null.
 */
fun ItemsListData.getClearQuery(): String? = query?.removePrefix("{")?.removeSuffix("}")
