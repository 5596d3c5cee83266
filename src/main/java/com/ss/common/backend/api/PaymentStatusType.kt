/*
 * Pairs each payment status with a label resource, an icon resource and a numeric code.
 */
package com.ss.common.backend.api

import com.ss.R
import com.ss.common.extensions.getStringFromApp

enum class PaymentStatusType(
    val stringRes: Int,
    val iconRes: Int,
    val code: Int,
) {
    NOT_STARTED(R.string.not_started, R.drawable.ic_status_not_started, 0),
    ACTIVE(R.string.active, R.drawable.ic_status_active, 1),
    /**
     * CANCELED_ACTIVE and CANCELED_EXPIRED share code 2 and the same label, differing only by
     * icon, so code alone cannot tell them apart.
     */
    CANCELED_ACTIVE(R.string.canceled, R.drawable.ic_status_active, 2),
    CANCELED_EXPIRED(R.string.canceled, R.drawable.ic_status_expired, 2),
    EXPIRED(R.string.expired, R.drawable.ic_status_expired, 3),
    /**
     * ERROR uses code -1, outside the 0 to 3 of the others.
     */
    ERROR(R.string.not_specified, R.drawable.ic_status_not_started, -1);

    /**
     * Looked up again on every read, not cached.
     */
    val stringValue: String
        get() = getStringFromApp(stringRes)
}
