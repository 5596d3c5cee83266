/*
 * A report reason forming a tree through its options list, with recursive lookup and a child
 * check.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class ReportReasonResponse(val label: String?, val value: String?, val options: List<ReportReasonResponse>?) :
        _BaseUnitResponse, Serializable {

    /**
     * Depth-first: true when this node equals item under data-class equality (label, value and
     * options) or any descendant does.
     */
    fun containReason(item: ReportReasonResponse): Boolean {
        if (this == item) {
            return true
        }
        options?.forEach {
            if (it.containReason(item)) {
                return true
            }
        } ?: return false
        return false
    }

    /**
     * Both null and empty options give false.
     */
    fun hasSubCategories(): Boolean {
        val subItems = options ?: arrayListOf()
        return !subItems.isEmpty()
    }

}
