/*
 * Turns a recording-save error message into a single named parameter and packs it into a Bundle;
 * the three-argument track overload pairs key and value for the Pair-based one.
 */
package com.ss.common.utils

import android.os.Bundle

object AnalyticsManager {

    fun logRecordingSaveError(message: String) {
        track(
            EVENT_RECORDING_SAVE_ERROR,
            EVENT_RECORDING_SAVE_ERROR_VALUE,
            message
        )
    }

    private fun track(name: String, param: Pair<String, String>? = null) {
        param?.let {
            val bundle = Bundle()
            bundle.putString(it.first, it.second)
        }
    }

    private fun track(name: String, param: String, value: String) {
        track(name, param to value)
    }

    private const val EVENT_RECORDING_SAVE_ERROR = "recording_save_error"
    private const val EVENT_RECORDING_SAVE_ERROR_VALUE = "error_value"
}
