/*
 * Each property is a Lazy, so callers read .value; the font loads from App.context on first access
 * and is reused afterwards.
 */
package com.ss.common.utils

import androidx.core.content.res.ResourcesCompat
import com.ss.App
import com.ss.R

object FontsManager {

    val regularFont = lazy {
        ResourcesCompat.getFont(App.context, R.font.roboto_regular)
    }

    val mediumFont = lazy {
        ResourcesCompat.getFont(App.context, R.font.roboto_medium)
    }

    val boldFont = lazy {
        ResourcesCompat.getFont(App.context, R.font.roboto_bold)
    }

    val italicFont = lazy {
        ResourcesCompat.getFont(App.context, R.font.roboto_italic)
    }
}
