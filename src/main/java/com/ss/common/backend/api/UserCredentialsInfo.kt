/*
 * Bundles a user's email, password, token, profile and settings into one Serializable value whose
 * fields are all nullable.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class UserCredentialsInfo(
    val email: String?,
    val password: String?,
    val token: String?,
    val userProfile: UserResponse?,
    val userSettings: UserSettingsResponse?
) : Serializable
