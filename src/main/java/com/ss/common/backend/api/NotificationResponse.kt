/*
 * Models one notification from the backend. Read state comes from read_at, and the actions come
 * from the payload map inside data.
 */
package com.ss.common.backend.api

import com.ss.common.utils.NotificationAction
import com.ss.common.utils.NotificationActionType
import java.io.Serializable
import java.util.Date

data class NotificationResponse(
        val id: String,
        var read_at: Date?,
        val created_at: Date?,
        val updated_at: Date?,
        val data: NotificationData?
): _BaseUnitResponse, Serializable{
        /**
         * Each payload entry whose key equals a NotificationActionType's action string becomes a
         * NotificationAction holding that type and the entry's value. Entries with unknown keys
         * are dropped, and the result is null when data or payload is null.
         */
        val actions: List<NotificationAction>?
                get() = this.data?.payload?.entries
                        ?.map{ entry ->
                                val typeName = entry.key
                                val key = entry.value

                                NotificationActionType.values()
                                        .firstOrNull { it.action == typeName }
                                        ?.let{
                                                NotificationAction(it, key)
                                        }
                        }
                        ?.filterNotNull()

        /**
         * This is recomputed on each access, so assigning read_at (a var) updates it.
         */
        val isRead: Boolean
                get() = this.read_at != null
}
