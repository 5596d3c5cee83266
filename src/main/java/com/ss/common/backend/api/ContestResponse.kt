/*
 * Holds one contest as the backend sends it and works out what the signed-in user sees. The status
 * code maps to a ContestState, ownership is checked against Pref.user when each method is called,
 * and round end dates come from the round's creation time. getContestUserState combines the state,
 * ownership, the joined flag, the current round and can_submit in a fixed priority order to pick
 * one ContestUserState, or null.
 */
package com.ss.common.backend.api

import com.ss.common.Pref
import com.ss.common.share.Shareable
import java.io.Serializable
import java.util.Calendar
import java.util.Date

data class ContestResponse(
        val id: Int?,
        val contest_id: String?,
        val name: String?,
        val description: String?,
        val cover: String?,
        val criteria: String?,
        val rules: String?,
        val prize: String?,
        val current_round_id: String?,
        val user_id: Int?,
        val cohost_id: Int?,
        val user: UserResponse?,
        val cohost: UserResponse?,
        val current_round: ContestRoundResponse?,
        val start_at: Date?,
        val min_users: Int?,
        val submit_recording: Boolean?,
        val multiple_submissions: Boolean?,
        val new_recordings_only: Boolean?,
        val status: Int?, // matches ContestState codes
        val rounds_count: Int?,
        val rounds_length: Int?,
        val participants_count: Int?,
        val category_id: Int?,
        val thread_id: Int?,
        val created_at: Date?,
        val updated_at: Date?,
        val stats: ContestStatsResponse?,
        val can_edit: Boolean?,
        val joined: Boolean?,
        val can_submit: Boolean?,
        var isRecordingSubmitted: Boolean?
) : _BaseUnitResponse, Shareable, Serializable {

    // Round end is the round creation date plus rounds_length days (7 when unset)
    fun calculateRoundEnd(round: ContestRoundResponse?): Date? {
        // A null round gives null instead of a date.
        round ?: return null

        val calendar = Calendar.getInstance()
        calendar.time = round.created_at
        // For example, a round created on day 10 with rounds_length 3 ends on day 13 at the same
        // time of day.
        calendar.add(Calendar.DATE, rounds_length ?: 7)
        return calendar.time
    }

    fun isOwner() = user_id == Pref.user?.id
    fun isCohost() = cohost_id == Pref.user?.id
    fun isAuditionState() = getContestState() == ContestState.OPEN && submit_recording == true

    /**
     * A null or unknown status code gives null, so every later comparison with a ContestState is
     * false.
     */
    fun getContestState() = ContestState.values().find { status != null && it.code == status }

    fun getContestUserState(): ContestUserState? {

        val contestState = this.getContestState()
        // Cohosts go down the same branch as owners.
        val isOwner = isOwner() || isCohost()
        // Only an explicit false counts as inactive; a null active flag is treated as active.
        val isNullOrInactiveRound = current_round == null || current_round?.active == false
        // A null can_submit is neither false nor true, so it falls through to null.
        val cantSubmit   = can_submit == false

        // The first matching branch wins, so COMPLETE outranks ownership, and ownership outranks
        // the joined check.
        return when {
            contestState == ContestState.COMPLETE -> null // All the same for both owner or not
            isOwner -> {
                // An OPEN contest with no current_round_id gives the owner OWNER_POST_ROUND before
                // any round checks run.
                if (contestState == ContestState.INACTIVE) null
                else if(contestState == ContestState.OPEN && current_round_id == null) ContestUserState.OWNER_POST_ROUND
                else if(isNullOrInactiveRound) ContestUserState.NO_ACTIVE_ROUND
                else if (cantSubmit) ContestUserState.NOT_ACCEPTING_SUBMIT
                else if (can_submit == true) ContestUserState.CAN_SUBMIT_RECORDING
                else null
            }
            // A null joined skips this branch, so that user is handled like a joined one.
            joined == false -> when {
                contestState == ContestState.OPEN -> {
                    if(submit_recording == true) ContestUserState.CAN_JOIN_WITH_RECORDING
                    else ContestUserState.CAN_JOIN
                }
                // Contender and it is not open state
                else -> ContestUserState.NOT_ACCEPTING_JOIN
            }
            isNullOrInactiveRound -> ContestUserState.NO_ACTIVE_ROUND
            cantSubmit -> ContestUserState.NOT_ACCEPTING_SUBMIT
            can_submit == true-> ContestUserState.CAN_SUBMIT_RECORDING
             else -> null
        }
    }
}
