/*
 * Maps each situation a user can be in toward a contest to a label resource and a flag for whether
 * that label is an action button.
 */
package com.ss.common.backend.api

import com.ss.R
import com.ss.common.extensions.getStringFromApp

/**
 * isActionButton is true only for the three join or submit states; the others show messages only.
 */
enum class ContestUserState(val stringRes: Int, val isActionButton: Boolean) {
    CAN_JOIN(R.string.join_contest, true),
    /**
     * Shares its label with CAN_JOIN, so stringRes alone cannot tell the two apart.
     */
    CAN_JOIN_WITH_RECORDING(R.string.join_contest, true),
    CAN_SUBMIT_RECORDING(R.string.submit_recording, true),
    NOT_ACCEPTING_JOIN(R.string.currently_not_accepting_entries, false),
    NOT_ACCEPTING_SUBMIT(R.string.thanks_for_submission_check_back_soon, false),
    NO_ACTIVE_ROUND(R.string.check_when_new_round_begins, false),
    OWNER_POST_ROUND(R.string.post_round_to_start, false);

    /**
     * A getter rather than a stored value, so every read calls getStringFromApp(stringRes) again.
     */
    val stringValue: String get() = getStringFromApp(stringRes)
}
