/*
 * Lists the two plan kinds so they can be shown as spinner items.
 */
package com.ss.common.backend.api

import com.ss.R
import com.ss.common.extensions.getStringFromApp

enum class GoldPlanType(val stringRes: Int) : _BaseUnitResponse, InfoSpinnerItem {
    SUBSCRIPTIONS(R.string.auto_renewing),
    MEMBERSHIPS(R.string.one_time);

    /**
     * Looks the text up again on every read instead of storing it, and title returns that same
     * text.
     */
    val stringValue: String get() = getStringFromApp(stringRes)
    override val title: String get() = stringValue
}
