/*
 * Gives every implementing response the CONTENT view type unless it overrides getViewType.
 */
package com.ss.common.backend.api

import com.ss.common.Constants
import com.ss.scenes.base.rv.adapters.ViewType

interface _BaseUnitResponse : ViewType {
    override fun getViewType(): Int = Constants.CONTENT
}
