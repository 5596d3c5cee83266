/*
 * Registers the app-wide Glide module for Glide's annotation processor, using default settings.
 */
package com.ss.common.utils

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class SSGlideModule : AppGlideModule()
