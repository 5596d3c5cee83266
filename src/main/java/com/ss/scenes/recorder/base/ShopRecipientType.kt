/*
 * Enumerates two recipient choices, each mapped to a string resource that stringValue resolves on
 * every read.
 */
package com.ss.scenes.recorder.base

import com.ss.R
import com.ss.common.backend.api._BaseUnitResponse
import com.ss.common.extensions.getStringFromApp

enum class ShopRecipientType(val stringRes: Int) : _BaseUnitResponse {
    ME(stringRes = R.string.me),
    ANOTHER_MEMBER(stringRes = R.string.another_member)
    ;

    val stringValue: String
        get() = getStringFromApp(stringRes)
}
