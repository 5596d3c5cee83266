/*
 * Holds mutable, nullable on/off user settings that can be changed after construction.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class UserSettingsResponse
constructor(
    var notifications: Boolean? = true,
    var public_favorites: Boolean? = true,
    var profile_visibility: Boolean? = true,
    var achievements: Boolean? = true,
    var featured_on: Boolean? = true,
    var appear_offline: Boolean? = false,
    var filter_offensive: Boolean? = false
) : Serializable
