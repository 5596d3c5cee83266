/*
 * Mutable holder of search state: the text, a user or item id, a my-items flag, per-type query
 * strings and a tag text. Every field has a default, so SearchInfoDetails() is empty.
 */
package com.ss.activities.main.search

data class SearchInfoDetails(
        var searchText: String? = null,
        var searchUserId: Int? = null,
        var searchItemId: Int? = null,
        var isMyItems: Boolean = false,

        var songsQuery: String? = null,
        var recordingsQuery: String? = null,
        var artistsQuery: String? = null,
        var membersQuery: String? = null,
        var genresQuery: String? = null,
        var openDuetsQuery: String? = null,

        /**
         * TAG
         */
        var tagRecordingsSearchText: String? = null

)
