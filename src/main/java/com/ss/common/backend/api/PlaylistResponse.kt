/*
 * Holds one playlist from the API with its owner, stats and a page of items; cover, favorited and
 * items are mutable.
 */
package com.ss.common.backend.api

import com.ss.common.Pref
import com.ss.common.share.Shareable
import java.io.Serializable
import java.util.Date

data class PlaylistResponse(
		val id: Int,
		val title: String?,
		val description: String?,
		var cover: List<String>?,
		val user_id: Int?,
		val inner_circle_id: Int?,
		val private: Boolean?,
		val shuffle: Boolean?,
		val repeat: Boolean?,
		val created_at: Date?,
		val updated_at: Date?,
		val recordings_count: Int?,
		val stats: PlaylistStatsResponse?,
		var favorited: Boolean?,
		val user: UserResponse?,
		var items: ItemsListResponse<PlaylistItemResponse>?
) : _BaseUnitResponse, Shareable, Serializable {

	/**
	 * Compares user_id with the stored user's id on each read, so a null user_id matches when no
	 * user is stored.
	 */
	val isOwner: Boolean
		get() = user_id == Pref.user?.id
}
