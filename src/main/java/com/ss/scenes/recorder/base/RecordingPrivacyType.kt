/*
 * Defines three visibility levels, each with a label resource and two flags, and exposes the label
 * as the spinner title.
 */
package com.ss.scenes.recorder.base

import com.ss.R
import com.ss.common.backend.api.InfoSpinnerItem
import com.ss.common.backend.api._BaseUnitResponse
import com.ss.common.extensions.getStringFromApp

enum class RecordingPrivacyType(val stringRes: Int, val isPrivate: Boolean, val isMembersOnly: Boolean) : _BaseUnitResponse, InfoSpinnerItem {
    /**
     * At most one flag is true per constant; PUBLIC leaves both false.
     */
    PUBLIC(stringRes = R.string.ppublic, isPrivate = false, isMembersOnly = false),
    MEMBERS_ONLY(stringRes = R.string.members_only, isPrivate = false, isMembersOnly = true),
    PRIVATE(stringRes = R.string.pprivate, isPrivate = true, isMembersOnly = false)
    ;

    /**
     * Calls getStringFromApp on every read, so nothing is cached.
     */
    val stringValue: String
        get() = getStringFromApp(stringRes)

    override val title: String get() {
        return stringValue
    }
}
