/*
 * Holds a contest's fields as nullable values, either empty by default or filled from a
 * ContestResponse through the secondary constructor. The join type is derived from the response's
 * submit_recording flag through the companion lookup.
 */
package com.ss.common.backend.api

import java.io.Serializable
import java.util.Date

data class ContestData(
    val name: String? = null,
    val description: String? = null,
    var cover: ImagePickerItem? = null,
    val startAt: Date? = null,
    val multipleSubmissions: Boolean? = null,
    val newRecordingsOnly: Boolean? = null,
    val minUsersCount: Int? = null,
    val roundsCount: Int? = null,
    val roundsLength: Int? = null,

    var joinType: ContestJoinType = ContestJoinType.RECORDING_REQUIRED,

    val criteria: String? = null,
    val rules: String? = null,
    val prize: String? = null,

    val mentions: Set<Int>? = null
): Serializable {
    companion object {
        /**
         * Returns the first constant whose submitRecording equals the flag: false gives
         * MIN_CONTESTANTS and true gives RECORDING_REQUIRED. Null matches no constant, so the
         * result is null.
         */
        private fun findJoinType(submitRecording: Boolean?): ContestJoinType? =
            ContestJoinType.values().find { it.submitRecording == submitRecording }
    }

    /**
     * Maps the response field by field and wraps the cover as an OLD_PICKED_IMAGE item; mentions
     * keeps its null default.
     */
    constructor(contest: ContestResponse): this(
        contest.name,
        contest.description,
        ImagePickerItem(ImageResponse(0, contest.cover), ImageType.OLD_PICKED_IMAGE),
        contest.start_at,
        contest.multiple_submissions,
        contest.new_recordings_only,
        contest.min_users,
        contest.rounds_count,
        contest.rounds_length,
        findJoinType(contest.submit_recording) ?: ContestJoinType.RECORDING_REQUIRED,
        contest.criteria,
        contest.rules,
        contest.prize
    )
}
