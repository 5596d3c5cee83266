/*
 * Carries the details for a social sign-in. Only the provider type is required; every other field
 * defaults to null, so callers fill in just what they have.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class SocialLoginModel(
        val type: SocialLoginType,
        val email: String? = null,
        val name: String? = null,
        val firstName: String? = null,
        val lastName: String? = null,
        val screenName: String? = null,
        val password: String? = null,
        val token: String? = null,
        val authCode: String? = null,
        val photoUrl: String? = null,
        val isMailChimpAccepted: Boolean? = null
) : Serializable
