/*
 * Wraps an ItemsSorter with an optional title and slug, plus a mutable active flag that starts
 * off.
 */
package com.ss.scenes.base.rv

import com.ss.common.backend.api._BaseUnitResponse
import java.io.Serializable

data class ItemsSpecialSorter(
    val sorter: ItemsSorter,
    val title: String?,
    val slug: String?,
    var isActive: Boolean = false
) : _BaseUnitResponse, Serializable
