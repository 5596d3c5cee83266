/*
 * Offers three tune choices as spinner items; title returns the spaced label, while slug joins the
 * same words lowercased, such as zerolatency.
 */
package com.ss.scenes.recorder.base

import com.ss.common.backend.api.InfoSpinnerItem

enum class VideoRecorderTune(val text: String, val slug: String) : InfoSpinnerItem {
    FAST_DECODE(text = "Fast Decode", slug = "fastdecode"),
    ZERO_LATENCY(text = "Zero Latency", slug = "zerolatency"),
    FILM(text = "Film", slug = "film"),
    ;

    override val title: String get() {
        return text
    }
}
