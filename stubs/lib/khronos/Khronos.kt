// Stand-in for khronos (Kotlin date extensions): durations in Calendar fields, date arithmetic and formatting;
// only what the app calls.
package khronos

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/** [value] units of the Calendar field [unit] (e.g. Calendar.DATE). */
class Duration(internal val unit: Int, internal val value: Int) {
    /** Now minus this duration. */
    val ago: Date
        get() = Date() + Duration(unit, -value)
}

val Int.days: Duration
    get() = Duration(Calendar.DATE, this)

val Int.minutes: Duration
    get() = Duration(Calendar.MINUTE, this)

operator fun Date.plus(duration: Duration): Date =
    Calendar.getInstance().apply {
        time = this@plus
        add(duration.unit, duration.value)
    }.time

fun Date.toString(format: String): String = SimpleDateFormat(format).format(this)
