/*
 * Holds a contest round's name, description and replaceable cover, and can be serialized whole.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class ContestRoundData(
    val name: String? = null,
    val description: String? = null,
    var cover: ImagePickerItem? = null
) : Serializable
