/*
 * Holds one announcement record from the backend as a serializable unit response.
 */
package com.ss.common.backend.api

import java.io.Serializable
import java.util.Date

/**
 * Only id is non-null; every other field may be null.
 */
data class AnnouncementResponse (val id: Int, val category_id: Int?, val title: String?, val body: String?, val user_id: Int?, val replies_count: Int?, val cover: String?, val announcement: Boolean?, val created_at: Date?, val updated_at: Date?, val deleted_at: Date?, val favorited: Boolean?, val tagslist: List<String>?) : _BaseUnitResponse, Serializable
