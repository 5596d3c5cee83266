/*
 * Carries a serializable tag whose label and color are both nullable strings.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class UserTagResponse(
    val label: String?,
    val color: String?,
) : Serializable
