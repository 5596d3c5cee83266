package com.ss.scenes.recorder.view

import android.content.Context
import android.content.res.Configuration

object MiscUtils {

    /** True when the context's current configuration is landscape; portrait or undefined give false. */
    fun isOrientationLandscape(context: Context): Boolean =
            context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}
