/*
 * Holds a user's profile fields, all nullable and Serializable. trinkets and snapicons are maps
 * from String keys to Int values.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class PaymentUserResponse(
        val screen_name: String?,
        val photo: String?,
        val gold: Boolean?,
        val id: String?,
        val username_tag: UserTagResponse?,
        val online: Boolean?,
        val trinkets: Map<String, Int>?,
        val snapicons: Map<String, Int>?,
        val colors: UserProfileColorsResponse?,
        val favorited: Boolean?
) : Serializable
