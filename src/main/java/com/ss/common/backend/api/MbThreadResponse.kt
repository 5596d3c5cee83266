/*
 * Holds one thread record from the backend, with its author, last editor and per-viewer flags such
 * as loved, favorited and can_edit.
 */
package com.ss.common.backend.api

import com.ss.common.share.Shareable
import java.io.Serializable
import java.util.Date

/**
 * Only id and category_id are non-null, so every other field needs a null check. favorited is the
 * only var, so it can be changed in place after parsing.
 */
data class MbThreadResponse(val id: Int,
                            val category_id: Int,
                            val title: String?,
                            val body: String?,
                            val user_id: Int?,
                            val replies_count: Int?,

                            val cover: String?,
                            val announcement: Boolean?,
                            val created_at: Date?,
                            val updated_at: Date?,
                            val deleted_at: Date?,
                            val love_count: Int?,
                            var favorited: Boolean?,
                            val loved: Boolean?,

                            val can_edit: Boolean?,

                            val user: UserResponse?,

                            val last_updated_by: UserResponse?): _BaseUnitResponse, Shareable, Serializable {
}
