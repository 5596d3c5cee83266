/*
 * Offers fourteen CRF choices, 19 through 32, as spinner items whose title is the text.
 */
package com.ss.scenes.recorder.base

import com.ss.common.backend.api.InfoSpinnerItem

/**
 * For every constant, text and slug hold the same digits, so the shown label and the stored value
 * never differ; values() and ordinal follow the ascending declaration order.
 */
enum class VideoRecorderCRF(val text: String, val slug: String) : InfoSpinnerItem {
    CRF_19(text = "19", slug = "19"),
    CRF_20(text = "20", slug = "20"),
    CRF_21(text = "21", slug = "21"),
    CRF_22(text = "22", slug = "22"),
    CRF_23(text = "23", slug = "23"),
    CRF_24(text = "24", slug = "24"),
    CRF_25(text = "25", slug = "25"),
    CRF_26(text = "26", slug = "26"),
    CRF_27(text = "27", slug = "27"),
    CRF_28(text = "28", slug = "28"),
    CRF_29(text = "29", slug = "29"),
    CRF_30(text = "30", slug = "30"),
    CRF_31(text = "31", slug = "31"),
    CRF_32(text = "32", slug = "32")
    ;

    override val title: String get() {
        return text
    }
}
