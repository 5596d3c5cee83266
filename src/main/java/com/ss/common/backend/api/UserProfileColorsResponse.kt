/*
 * Carries a list of color strings with a type and converts them to Android color integers.
 */
package com.ss.common.backend.api

import android.graphics.Color
import java.io.Serializable

data class UserProfileColorsResponse(
    val colors: List<String>?,
    val type: String?
) : Serializable {
    fun getColorsList(): List<Int> {
        val colorsInt: MutableList<Int> = mutableListOf()

        // A null colors list yields an empty result.
        colors.orEmpty().forEach {
            try {
                // Strings that Color.parseColor rejects are logged and skipped, so the result may
                // be shorter than colors.
                colorsInt.add(Color.parseColor(it))
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        return colorsInt
    }
}
