/*
 * Holds a user's credits, gold and subscription flags, tag, two string-to-integer maps and profile
 * colors; every field may be null.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class UserNotificationResponse
constructor(
    val credits: Int?,
    val gold: Boolean?,
    val username_tag: UserTagResponse?,
    val has_recurring_subscription: Boolean?,
    val trinkets: Map<String, Int>?,
    val snapicons: Map<String, Int>?,
    val colors: UserProfileColorsResponse?
) : Serializable
