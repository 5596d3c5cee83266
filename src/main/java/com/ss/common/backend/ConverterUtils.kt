/*
 * Turns a signed pitch offset into a zero-padded LOWER_ or RAISE_ tag and caps its magnitude at
 * 12.
 */
package com.ss.common.backend

import java.util.Locale

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object ConverterUtils {
    fun convertRecordingPitch(pitchValue: Int) : String? {
        val pitchString:String? =
                when {
                    // For example, -15 is clamped to -12 and gives LOWER_12, 3 gives RAISE_03, and
                    // 0 gives null; Locale.US keeps the digits ASCII.
                    pitchValue<0 -> {
                        String.format(Locale.US, "LOWER_%02d",
                            abs(max(pitchValue, -12)))
                    }

                    pitchValue>0 -> {
                        String.format(Locale.US, "RAISE_%02d",
                            min(pitchValue, 12))
                    }

                    else -> { /*do nothing*/ null }
                }

        return pitchString
    }
}
