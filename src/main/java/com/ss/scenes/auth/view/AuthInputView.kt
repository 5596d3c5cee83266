/*
 * Provides a labelled input field for auth screens that acts as plain text, password, email, a
 * gender chooser or a birthday chooser, depending on authInputType. The constructor inflates the
 * layout and reads the styled attributes, then init() sets the keyboard action, input type and
 * click handling for the chosen kind. Two flags, isInputActive and isEnabledInput, drive the
 * colors through a shared pair of styling methods. The gender and date kinds disable the inner
 * EditText and send taps to a picker, which writes its result back into text.
 */
package com.ss.scenes.auth.view

import android.app.DatePickerDialog
import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.IntDef
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import com.google.android.material.textfield.TextInputLayout
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.ext.onFocusChange
import com.mcxiaoke.koi.ext.onTouchEvent
import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.activities.base.BaseActivity
import com.ss.common.backend.api.InfoSpinnerItem
import com.ss.common.backend.api.SimpleInfoSpinnerItem
import com.ss.common.extensions.getColorFromApp
import com.ss.common.thirdparty.logger.EventLogger
import com.ss.common.utils.FontsManager
import com.ss.scenes.base.BaseFragment
import com.ss.scenes.base.showInfoPickerPanel
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class AuthInputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var isEnabledInput: Boolean = true
        set(value) {
            if (field == value) return

            field = value
            inputView.isEnabled = value

            // Order matters: the active styling runs first and the disabled styling last, so a
            // disabled field ends up with gray text and background even while active.
            changeIsActiveAppearance()
            changeIsEnabledAppearance()
        }

    init {
        View.inflate(context, R.layout.item_auth_input_view, this)
        // setupAttributes in turn calls init(), so the layout must already be inflated for the
        // child-view getters below to find their views.
        setupAttributes(attrs)
    }

    /**
     * Each of these getters calls findViewById on every access instead of caching the view.
     */
    private val inputView get() = findViewById<EditText>(R.id.inputView)
    private val inputContainer get() = findViewById<FrameLayout>(R.id.inputContainer)
    private val inputLayoutContainer get() = findViewById<TextInputLayout>(R.id.inputLayoutContainer)
    private val inputSpinnerText get() = findViewById<TextView>(R.id.inputSpinnerText)

    var selectedDate: Date? = null

    var inputClickListener: OnClickListener? = null

    var error: String?
        get() = inputView.error?.toString()
        set(value) {
            // Password fields get the message with a null icon, so no error drawable is shown; the
            // other kinds use the default error icon.
            if (authInputType == TYPE_PASSWORD) {
                inputView.setError(value, null)
            } else {
                inputView.error = value
            }

        }

    var hint: String?
        get() = inputLayoutContainer.hint.toString()
        set(value) {
            inputLayoutContainer.hint = value
        }

    var spinnerItems: List<InfoSpinnerItem>? = null

    var selectedItem: InfoSpinnerItem? = null
        set(value) {
            // Assigning an item also refreshes the displayed text, but only for the gender kind.
            field = value
            refreshSelectedItemUI()
        }

    var text: String?
        get() = inputView.text.toString()
        set(value) {
            inputView.setText(value, TextView.BufferType.EDITABLE)
        }

    /**
     * Casts selectedItem unchecked, so reading this when selectedItem is null or is not a
     * SimpleInfoSpinnerItem with a String value throws.
     */
    val gender: String
        get() = (selectedItem as SimpleInfoSpinnerItem<String>).value

    @AuthInputType
    var authInputType: Int = TYPE_TEXT

    private fun refreshSelectedItemUI() {
        if (authInputType != TYPE_GENDER) return

        text = selectedItem?.title
    }

    /**
     * Marks this as the field currently being edited; setting it to true switches to the dark
     * background with white text.
     */
    var isInputActive: Boolean = false
        set(value) {
            if (field == value) return

            logd("AuthInputView", "Reset value to $value")
            field = value

            changeIsActiveAppearance()
            changeIsEnabledAppearance()
        }

    var isLast: Boolean = false

    private fun setupAttributes(attrs: AttributeSet?) {
        // Indices into R.styleable.AuthInputView: 0 hint, 1 isLast, 2 text, 3 authInputType
        context.theme.obtainStyledAttributes(attrs, R.styleable.AuthInputView, 0, 0).apply {
            hint = getString(0) ?: ""
            text = getString(2) ?: ""
            isLast = getBoolean(1, false)
            authInputType = getInt(3, TYPE_TEXT)

            // init() runs while the TypedArray is still held, and the array is released by
            // recycle() only after it, so nothing may read the array after recycle().
            init()
            recycle()
        }
    }

    private fun changeIsActiveAppearance() {
        if (isInputActive) {
            TextViewCompat.setTextAppearance(inputView, R.style.NewBaseTextAppearance_Regular_White)
            inputContainer.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.ss_blue_really_dark)
            )
            // The password toggle icon is tinted white on the dark active background and dark gray
            // otherwise.
            if (authInputType == TYPE_PASSWORD) {
                inputLayoutContainer.setPasswordVisibilityToggleTintList(
                        ContextCompat.getColorStateList(context, R.color.ss_white)
                )
            }
        } else {
            TextViewCompat.setTextAppearance(inputView, R.style.NewBaseTextAppearance_Regular)
            inputContainer.setBackgroundColor(
                    ContextCompat.getColor(context,
                            R.color.ss_white_dark
                    )
            )
            if (authInputType == TYPE_PASSWORD) {
                inputLayoutContainer.setPasswordVisibilityToggleTintList(
                        ContextCompat.getColorStateList(context, R.color.ss_gray_dark)
                )
            }
        }
    }


    private fun changeIsEnabledAppearance() {
        // Does nothing while enabled, leaving the active or inactive styling from
        // changeIsActiveAppearance in place.
        if (!isEnabledInput) {
            TextViewCompat.setTextAppearance(inputView, R.style.NewBaseTextAppearance_Regular)
            // The explicit color is set after the text appearance, so it overrides any color that
            // style sets.
            inputView.setTextColor(getColorFromApp(R.color.ss_gray_space))
            inputContainer.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.ss_gray_light_light)
            )
            if (authInputType == TYPE_PASSWORD) {
                inputLayoutContainer.setPasswordVisibilityToggleTintList(
                        ContextCompat.getColorStateList(context, R.color.ss_gray_dark)
                )
            }
        }
    }

    private fun showInfoPickerPanel() {
        // If the current activity is not a BaseActivity, or its foreground fragment is not a
        // BaseFragment, no panel appears.
        val activity = App.activity as? BaseActivity
        val fragment = activity?.foregroundFragment() as? BaseFragment
        fragment?.let { currentFragment ->
            currentFragment.showInfoPickerPanel(spinnerItems, selectedItem) {
                selectedItem = it
                currentFragment.showOrHideBottomPanel(false)
            }
        }
    }

    fun init() {
        // Only the last field of a form gets the Done action; earlier fields get Next, which moves
        // focus on to the following field.
        inputView.imeOptions = if (!isLast) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE

        inputView.inputType = when (authInputType) {
            TYPE_PASSWORD -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            TYPE_EMAIL -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            else -> InputType.TYPE_CLASS_TEXT
        }
        if (authInputType == TYPE_PASSWORD) {
            // Only the password kind gets the regular font, and it is applied after the input type
            // has been set.
            inputView.typeface = FontsManager.regularFont.value
        }
        inputLayoutContainer.isPasswordVisibilityToggleEnabled = authInputType == TYPE_PASSWORD

        when (authInputType) {
            TYPE_GENDER -> {
                // Chooser kinds make inputSpinnerText visible and handle its taps:
                // inputClickListener is told with inputView as the view, the keyboard is hidden,
                // and then the picker opens.
                inputSpinnerText.isVisible = true
                inputSpinnerText.onClick {
                    inputClickListener?.onClick(inputView)
                    App.activity.hideKeyboard()
                    showInfoPickerPanel()
                }
                inputView.isEnabled = false
                // Defaults to the first gender item, or to null when the list is empty.
                spinnerItems = InfoSpinnerItem.getGenderItems()
                selectedItem = spinnerItems?.firstOrNull()
                refreshSelectedItemUI()
            }
            TYPE_DATE -> {
                inputSpinnerText.isVisible = true
                inputSpinnerText.onClick {
                    inputClickListener?.onClick(inputView)
                    App.activity.hideKeyboard()
                    showNewDatePicker()
                }
                inputView.isEnabled = false
                // Shows the birthday hint string as text until a date is picked and updateDateText
                // replaces it.
                text = context.getString(R.string.birthday_hint)
            }
            else -> {
                inputSpinnerText.isVisible = false
                inputView.isEnabled = true
            }
        }


        // Gaining focus also counts as a click for inputClickListener, alongside the finger-up
        // case in the touch handler below.
        inputView.onFocusChange { v, hasFocus ->
            if (hasFocus) inputClickListener?.onClick(v)
        }

        inputView.onTouchEvent { v, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) inputClickListener?.onClick(inputView)
            // requestFocus() is called on this wrapper view for every touch event, not only on
            // finger-up.
            requestFocus()
            false // false to make user be able to display soft keyboard
        }

        changeIsActiveAppearance()
        changeIsEnabledAppearance()
    }

    companion object {
        /**
         * These values match the integer read from the authInputType styled attribute at index 3.
         */
        const val TYPE_TEXT = 0
        const val TYPE_PASSWORD = 1
        const val TYPE_EMAIL = 2
        const val TYPE_GENDER = 3
        const val TYPE_DATE = 4

        @Retention(AnnotationRetention.RUNTIME)
        @IntDef(TYPE_TEXT, TYPE_PASSWORD, TYPE_EMAIL, TYPE_GENDER, TYPE_DATE)
        annotation class AuthInputType
    }

    private fun showDatePicker() {
        val cal = Calendar.getInstance()
        cal.time = selectedDate ?: Date()
        val year = cal.get(Calendar.YEAR)
        val month = cal.get(Calendar.MONTH)
        val day = cal.get(Calendar.DAY_OF_MONTH)


        val dp = DatePickerDialog(
            context,
            R.style.DatePickerDialogTheme,
            { view, y, m, d ->
                cal.set(Calendar.YEAR, y)
                cal.set(Calendar.MONTH, m)
                cal.set(Calendar.DAY_OF_MONTH, d)
                selectedDate = cal.time

                EventLogger.log("Birthday selected. date=$selectedDate")

                updateDateText()
            },
            year,
            month,
            day
        )
        dp.datePicker.maxDate = System.currentTimeMillis()
        dp.show()
    }

    private fun showNewDatePicker() {
        val cal = Calendar.getInstance()
        // The picker starts at the date chosen before, or at today when none has been picked yet.
        cal.time = selectedDate ?: Date()
        val year = cal.get(Calendar.YEAR)
        val month = cal.get(Calendar.MONTH)
        val day = cal.get(Calendar.DAY_OF_MONTH)

        // Today's year, month and day become the upper bound, so a future birthday cannot be
        // picked.
        val curDate = Calendar.getInstance()
        curDate.time = Date()
        val curYear = curDate.get(Calendar.YEAR)
        val curMonth = curDate.get(Calendar.MONTH)
        val curDay = curDate.get(Calendar.DAY_OF_MONTH)

        SpinnerDatePickerDialogBuilder()
            .context(context)
            .callback { view, y, m, d ->
                cal.set(Calendar.YEAR, y)
                // The month is zero-based, as the minDate(1900, 0, 1) bound also assumes; the
                // hours and minutes of the starting value stay in cal.
                cal.set(Calendar.MONTH, m)
                cal.set(Calendar.DAY_OF_MONTH, d)
                selectedDate = cal.time

                EventLogger.log("Birthday selected. date=$selectedDate")

                updateDateText()
            }.spinnerTheme(R.style.NumberPickerStyle)
            .dialogTheme(R.style.CustomDatePickerDialogTheme)
            .showTitle(true)
            .defaultDate(year, month, day)
            .minDate(1900, 0, 1)
            .maxDate(curYear, curMonth, curDay)
            .build()
            .show()

    }

    private fun updateDateText() {
        // Formats the date as a two-digit day, the full month name in the device locale and a
        // four-digit year; it is called only after selectedDate has been set, so the value is
        // non-null here.
        val format = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
        text = format.format(selectedDate)
    }

}
