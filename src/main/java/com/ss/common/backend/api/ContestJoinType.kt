/*
 * Lists the two ways to join a contest, each pairing a display string resource with the flag
 * ContestData matches against the response.
 */
package com.ss.common.backend.api

import com.ss.R
import com.ss.common.extensions.getStringFromApp

enum class ContestJoinType (
    val stringRes: Int,
    val submitRecording: Boolean
) : _BaseUnitResponse, InfoSpinnerItem {
    RECORDING_REQUIRED(R.string.recording_required_to_join, true),
    MIN_CONTESTANTS(R.string.min_contestants, false);

    val stringValue: String
        get() = getStringFromApp(stringRes)

    override val title: String get() = stringValue
}
