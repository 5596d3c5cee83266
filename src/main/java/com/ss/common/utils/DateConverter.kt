/*
 * Gson adapters that write Date values as text in the shared date-time format and read them back.
 * Serializing null yields null; deserializing tries each pattern in DATE_FORMATS in order and
 * returns the first successful parse, or null when every pattern fails.
 */
package com.ss.common.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.ss.common.Constants
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateConverter {
    val dateFormat: String = Constants.DATE_TIME_FORMAT

    private val DATE_FORMATS = arrayOf(
        dateFormat
    )

    class DateSerializer : JsonSerializer<Date> {
        override fun serialize(
            src: Date?,
            typeOfSrc: Type?,
            context: JsonSerializationContext?
        ): JsonElement? {
            return if (src == null) {
                null
            } else JsonPrimitive(
                SimpleDateFormat(
                    dateFormat,
                    Locale.US
                ).format(src)
            )
        }
    }

    class DateDeserializer : JsonDeserializer<Date> {
        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type?,
            context: JsonDeserializationContext?
        ): Date? {
            for (format in DATE_FORMATS) {
                try {
                    // A fresh SimpleDateFormat per call avoids sharing its mutable state across
                    // threads, and Locale.US keeps the text independent of the device locale.
                    return SimpleDateFormat(format, Locale.US)
                        .parse(json?.asString)
                } catch (e: Exception) {
                    // A failing pattern is only printed, so the loop moves on to the next one.
                    e.printStackTrace()
                }
            }
            return null
        }
    }
}
