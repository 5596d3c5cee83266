// Stand-in for com.tsongkha:spinnerdatepicker (SpinnerDatePickerDialogBuilder and its date listener):
// a dialog with day, month and year spinners; only what the app calls.
package com.tsongkha.spinnerdatepicker

import android.app.AlertDialog
import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.LinearLayout
import android.widget.NumberPicker
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar

fun interface OnDateSetListener {
    /** [monthOfYear] is zero-based, as Calendar.MONTH. */
    fun onDateSet(view: View, year: Int, monthOfYear: Int, dayOfMonth: Int)
}

class SpinnerDatePickerDialogBuilder {
    private var context: Context? = null
    private var callback: OnDateSetListener? = null
    private var dialogTheme = 0
    private var spinnerTheme = 0
    private var showTitle = true
    private var defaultDate = Calendar.getInstance()
    private var minDate = GregorianCalendar(1900, 0, 1)
    private var maxDate = GregorianCalendar(2100, 11, 31)

    fun context(context: Context) = apply { this.context = context }
    fun callback(callback: OnDateSetListener) = apply { this.callback = callback }
    fun dialogTheme(theme: Int) = apply { dialogTheme = theme }
    fun spinnerTheme(theme: Int) = apply { spinnerTheme = theme }
    fun showTitle(show: Boolean) = apply { showTitle = show }
    fun defaultDate(year: Int, monthOfYear: Int, dayOfMonth: Int) = apply { defaultDate = GregorianCalendar(year, monthOfYear, dayOfMonth) }
    fun minDate(year: Int, monthOfYear: Int, dayOfMonth: Int) = apply { minDate = GregorianCalendar(year, monthOfYear, dayOfMonth) }
    fun maxDate(year: Int, monthOfYear: Int, dayOfMonth: Int) = apply { maxDate = GregorianCalendar(year, monthOfYear, dayOfMonth) }

    /**
     * This returns a plain AlertDialog, where the library's build() returns its own
     * DatePickerDialog, a subclass of AlertDialog.
     */
    fun build(): AlertDialog {
        val context = requireNotNull(context) { "context(...) must be given" }
        val spinnerContext = if (spinnerTheme != 0) ContextThemeWrapper(context, spinnerTheme) else context
        val selected = (defaultDate.clone() as Calendar).apply { clamp(this) }
        val day = NumberPicker(spinnerContext)
        val month = NumberPicker(spinnerContext)
        val monthNames = DateFormatSymbols().shortMonths
        val year = NumberPicker(spinnerContext)
        // The library's ids (merged into the app's resources): day, month, year.
        listOf(day to "day", month to "month", year to "year").forEach { (picker, name) ->
            picker.id = context.resources.getIdentifier(name, "id", context.packageName)
        }
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            listOf(day, month, year).forEach { addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }
        }
        val dialog = AlertDialog.Builder(context, dialogTheme).setView(row).setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                // As the library's dialog: a number typed into a spinner is taken on leaving it.
                row.clearFocus()
                // The callback here gets the row holding the three NumberPickers as its view,
                // where the library passes its own DatePicker widget.
                callback?.onDateSet(row, selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH))
            }.create()

        // Sets the spinners' ranges and values from [selected], limited to minDate..maxDate.
        fun refresh() {
            val y = selected.get(Calendar.YEAR)
            val m = selected.get(Calendar.MONTH)
            year.minValue = minDate.get(Calendar.YEAR)
            year.maxValue = maxDate.get(Calendar.YEAR)
            year.value = y
            month.displayedValues = null
            month.minValue = if (y == minDate.get(Calendar.YEAR)) minDate.get(Calendar.MONTH) else 0
            month.maxValue = if (y == maxDate.get(Calendar.YEAR)) maxDate.get(Calendar.MONTH) else 11
            month.displayedValues = monthNames.copyOfRange(month.minValue, month.maxValue + 1)
            month.value = m
            val sameMinMonth = y == minDate.get(Calendar.YEAR) && m == minDate.get(Calendar.MONTH)
            val sameMaxMonth = y == maxDate.get(Calendar.YEAR) && m == maxDate.get(Calendar.MONTH)
            day.minValue = if (sameMinMonth) minDate.get(Calendar.DAY_OF_MONTH) else 1
            day.maxValue = if (sameMaxMonth) maxDate.get(Calendar.DAY_OF_MONTH) else selected.getActualMaximum(Calendar.DAY_OF_MONTH)
            day.value = selected.get(Calendar.DAY_OF_MONTH)
            if (showTitle) dialog.setTitle(SimpleDateFormat.getDateInstance().format(selected.time))
        }

        // Moves [selected] to the spinners' values, keeping the day inside the new month.
        fun select(y: Int, m: Int, d: Int) {
            selected.set(y, m, 1)
            selected.set(Calendar.DAY_OF_MONTH, minOf(d, selected.getActualMaximum(Calendar.DAY_OF_MONTH)))
            clamp(selected)
            refresh()
        }
        year.setOnValueChangedListener { _, _, v -> select(v, month.value, day.value) }
        month.setOnValueChangedListener { _, _, v -> select(year.value, v, day.value) }
        day.setOnValueChangedListener { _, _, v -> select(year.value, month.value, v) }
        refresh()
        return dialog
    }

    private fun clamp(calendar: Calendar) {
        if (calendar.before(minDate)) calendar.time = minDate.time
        if (calendar.after(maxDate)) calendar.time = maxDate.time
    }
}
