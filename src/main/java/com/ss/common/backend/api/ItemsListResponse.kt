/*
 * Generic page of results whose data list sits beside its paging numbers and links.
 */
package com.ss.common.backend.api

data class ItemsListResponse<T>(
    val total: Int?,
    val per_page: Int,
    val current_page: Int,
    val last_page: Int?,
    val next_page_url: String?,
    val prev_page_url: String?,
    val from: Int?,
    val to: Int?,
    val data: List<T>
)
