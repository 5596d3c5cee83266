/*
 * A serializable sort option that pairs its type with a query string and an alphabet flag.
 */
package com.ss.scenes.base.rv

import com.ss.common.backend.api._BaseUnitResponse
import java.io.Serializable

data class ItemsSorter(
    val type: ItemsSorterType,
    val sorterQuery: String,
    val hasAlphabet: Boolean = false
) : _BaseUnitResponse, Serializable
