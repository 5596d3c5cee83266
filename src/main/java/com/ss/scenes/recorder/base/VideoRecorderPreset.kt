/*
 * Offers five preset choices as spinner items, each pairing a spaced label used as the title with
 * a lowercase slug without spaces, such as Ultra Fast and ultrafast.
 */
package com.ss.scenes.recorder.base

import com.ss.common.backend.api.InfoSpinnerItem

enum class VideoRecorderPreset(val text: String, val slug: String) : InfoSpinnerItem {
    ULTRA_FAST(text = "Ultra Fast", slug = "ultrafast"),
    SUPER_FAST(text = "Super Fast", slug = "superfast"),
    VERY_FAST(text = "Very Fast", slug = "veryfast"),
    FASTER(text = "Faster", slug = "faster"),
    FAST(text = "Fast", slug = "fast")
    ;

    override val title: String get() {
        return text
    }
}
