package com.ss.scenes.recorder.base

import com.ss.common.backend.api.InfoSpinnerItem

/**
 * Each displayed step maps to a value 25 times larger; for example, PLUS_TWO shows "2" and holds
 * 50.
 */
enum class RecorderSyncPreset(val text: String, val value: Int) : InfoSpinnerItem {
    MINUS_FOUR("-4", -100),
    MINUS_THREE("-3", -75),
    MINUS_TWO("-2", -50),
    MINUS_ONE("-1", -25),
    ZERO("0", 0),
    PLUS_ONE("1", 25),
    PLUS_TWO("2", 50),
    PLUS_THREE("3", 75),
    PLUS_FOUR("4", 100);

    /**
     * The spinner shows the signed step text.
     */
    override val title: String get() {
        return text
    }
}
