/*
 * A form field that wraps an EditText and, depending on its type, either takes typed text (plain,
 * sentences, email, multiline, password) or becomes a tappable picker for a date or a list item.
 * The picker writes the chosen value into the field's text. Layout XML attributes supply the hint,
 * initial text, last-field flag and type, and then init sets up the keyboard, input type and tap
 * handling, so init must run again if the type or isLast changes later. Changes to selectedDate
 * and selectedItem go through their setters, which rewrite the displayed text. inputClickListener
 * hears about focus, touch-up and picker taps.
 */
package com.ss.scenes.user.view

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.IntDef
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.ext.onFocusChange
import com.mcxiaoke.koi.ext.onTouchEvent
import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.activities.main.MainActivity
import com.ss.common.backend.api.InfoSpinnerItem
import com.ss.common.thirdparty.logger.EventLogger
import com.ss.common.utils.FontsManager
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.showInfoPickerPanel as showPickerPanel
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@SuppressLint("CustomViewStyleable")
class UserInfoInputView @JvmOverloads constructor(
		context: Context,
		attrs: AttributeSet? = null,
		defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {
	companion object {
		const val TYPE_TEXT = 0
		const val TYPE_MULTILINE = 1
		const val TYPE_DATE = 4
		const val TYPE_PASSWORD = 2
		const val TYPE_EMAIL = 3
		const val TYPE_SELECTOR = 5
		const val TYPE_TEXT_SENTENCES = 6

		@IntDef(TYPE_TEXT, TYPE_MULTILINE, TYPE_PASSWORD, TYPE_EMAIL, TYPE_DATE, TYPE_TEXT_SENTENCES)
		annotation class UserInfoInputType
	}

	/**
	 * Receives inputView on focus gain, on touch-up, and just before a date or item picker opens.
	 */
	var inputClickListener: OnClickListener? = null
	/**
	 * Read only by init, where it chooses Done instead of Next as the keyboard action.
	 */
	var isLast = false

	@UserInfoInputType
	var userInfoInputType: Int = 0

	var inputTextWatcher: TextWatcher? = null
		set(value) {
			// The old watcher is detached first, so swapping watchers never leaves two attached,
			// and assigning null just removes the current one.
			if (field != null) {
				inputView?.removeTextChangedListener(field)
			}
			field = value
			value?.let {
				inputView?.addTextChangedListener(value)
			}
		}

	var spinnerItems: List<InfoSpinnerItem>? = null
	/**
	 * The setter refreshes the text only when the type is TYPE_SELECTOR.
	 */
	var selectedItem: InfoSpinnerItem? = null
		set(value) {
			field = value
			refreshSelectedItemUI()
		}
	/**
	 * The setter rewrites the text as dd/MM/yyyy, and null clears it.
	 */
	var selectedDate: Date? = null
		set(value) {
			field = value
			updateDateText()
		}

	private fun updateInputLengthLimit() {
		// This replaces any other filters on inputView. The initial 1000 is not applied until
		// lengthLimit is assigned, because a property's initial value bypasses its setter.
		inputView?.filters = arrayOf(InputFilter.LengthFilter(lengthLimit))
	}

	private fun refreshSelectedItemUI() {
		if (userInfoInputType != TYPE_SELECTOR) {
			return
		}
		text = selectedItem?.title
	}

	var isInputActive: Boolean = false
		set(value) {
			// Repeated assignments of the same value are ignored.
			if (field == value) {
				return
			}
			field = value
			changeIsActiveAppearance()
		}

	private fun changeIsActiveAppearance() {
	}

	var lengthLimit: Int = 1000
		set(value) {
			field = value
			updateInputLengthLimit()
		}

	/**
	 * Looked up on every access, so it is null until the layout is inflated in the init block.
	 */
	val inputView: EditText?
		get() = findViewById(R.id.inputView)

	fun init() {
		inputView?.apply {
			// Done on the last field ends input, while Next moves focus to the following field.
			imeOptions = when (isLast) {
				true -> EditorInfo.IME_ACTION_DONE
				else -> EditorInfo.IME_ACTION_NEXT
			}

			// TYPE_DATE and TYPE_SELECTOR fall through to plain text here, but the branch below
			// disables typing for them.
			inputType = when (userInfoInputType) {
				TYPE_TEXT -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS

				TYPE_TEXT_SENTENCES -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES

				TYPE_EMAIL -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

				TYPE_MULTILINE -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE

				TYPE_PASSWORD -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

				else -> InputType.TYPE_CLASS_TEXT
			}

			// set after the input type, which resets the typeface for passwords
			if (userInfoInputType == TYPE_PASSWORD) {
				this.typeface = FontsManager.regularFont.value
			}
		}

		when (userInfoInputType) {
			// The field shows the birthday hint as its text until a date is picked.
			TYPE_DATE -> {
				inputSpinnerText?.apply {
					visibility = View.VISIBLE
					onClick {
						inputClickListener?.onClick(inputView)
						showNewDatePicker()
					}
				}
				inputView?.isEnabled = false
				text = context.getString(R.string.birthday_hint)
			}
			// The field stays disabled and shows the selected item's title, which is blank when
			// nothing is selected.
			TYPE_SELECTOR -> {
				inputSpinnerText?.apply {
					visibility = View.VISIBLE
					onClick {
						inputClickListener?.onClick(inputView)
						showInfoPickerPanel()
					}
				}
				inputView?.isEnabled = false
				refreshSelectedItemUI()
			}
			else -> {
				inputSpinnerText?.visibility = View.GONE
				inputView?.isEnabled = true
			}
		}

		inputView?.onFocusChange { view, hasFocus ->
			if (hasFocus) {
				inputClickListener?.onClick(view)
			}
		}

		// Returning false leaves the touch to the EditText itself, so cursor placement and focus
		// still work.
		inputView?.onTouchEvent { _, event ->
			if (event.action == MotionEvent.ACTION_UP) { //whenever user clicks the inputview
				inputClickListener?.onClick(inputView)
			}
			false
		}

		changeIsActiveAppearance()
	}

	var hint: String?
		get() = inputView?.hint.toString()
		set(value) {
			inputView?.hint = value
		}

	var text: String?
		get() = inputView?.text?.toString() ?: ""
		set(value) {
			inputView?.setText(value, TextView.BufferType.EDITABLE)
		}

	var error: String?
		get() = inputView?.error?.toString()
		set(value) {
			inputView?.error = value
		}

	private fun setupAttributes(attrs: AttributeSet?) {
		// Values are read by styleable position: 0 hint, 1 isLast, 2 text and 3 type, with the
		// type defaulting to TYPE_TEXT.
		val taUserInfoInputView = context.theme.obtainStyledAttributes(attrs, R.styleable.UserInfoInputView, 0, 0)
		hint = taUserInfoInputView.getString(0) ?: ""
		text = taUserInfoInputView.getString(2) ?: ""
		isLast = taUserInfoInputView.getBoolean(1, false)

		userInfoInputType = taUserInfoInputView.getInt(3, TYPE_TEXT)
		logd("setupAttributes", "hint $hint text $text isLast $isLast userInfoInputType $userInfoInputType")

		// init must run after all the attributes are read, because it branches on isLast and
		// userInfoInputType.
		init()
		taUserInfoInputView.recycle()
	}

	val inputSpinnerText: TextView?
		get() = findViewById(R.id.inputSpinnerText)

	private fun showInfoPickerPanel() {
		// The panel opens only when the current activity is MainActivity with a BaseMainFragment
		// in the foreground, and otherwise the tap does nothing. A chosen item goes through the
		// selectedItem setter before the bottom panel closes.
		val app = App.activity
		(app as? MainActivity)?.foregroundFragment()?.let { it as? BaseMainFragment }?.let { fragment ->
			fragment.showPickerPanel(spinnerItems, selectedItem) { item ->
				this@UserInfoInputView.selectedItem = item
				fragment.showOrHideBottomPanel(false)
			}
		}
	}

	/**
	 * open date picker dialog.
	 */
	private fun showDatePicker() {
		val calendar = Calendar.getInstance()
		calendar.time = selectedDate ?: Date()
		val yy = calendar.get(Calendar.YEAR)
		val mm = calendar.get(Calendar.MONTH)
		val dd = calendar.get(Calendar.DAY_OF_MONTH)
		val datePicker = DatePickerDialog(context, R.style.DatePickerDialogTheme,
				{ _, year, month, dayOfMonth ->
					calendar.set(Calendar.YEAR, year)
					calendar.set(Calendar.MONTH, month)
					calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
					selectedDate = calendar.time
					EventLogger.log("Birthday selected. date=$selectedDate")
				},
				yy, mm, dd)
		datePicker.datePicker.maxDate = System.currentTimeMillis()
		datePicker.show()
	}

	private fun showNewDatePicker() {
		// The picker starts at selectedDate, or today if none is set, and allows dates from 1
		// January 1900 through today. Calendar months are 0-based, so minDate(1900, 0, 1) means
		// January. The callback updates the same calendar, which keeps its time of day. For
		// example, choosing 5 March 1990 arrives as month 2 and shows as 05/03/1990.
		val calendar = Calendar.getInstance()
		calendar.time = selectedDate ?: Date()
		val yy = calendar.get(Calendar.YEAR)
		val mm = calendar.get(Calendar.MONTH)
		val dd = calendar.get(Calendar.DAY_OF_MONTH)

		val maxDateCal = Calendar.getInstance()
		maxDateCal.time = Date()
		val maxYY = maxDateCal.get(Calendar.YEAR)
		val maxMM = maxDateCal.get(Calendar.MONTH)
		val maxDD = maxDateCal.get(Calendar.DAY_OF_MONTH)

		SpinnerDatePickerDialogBuilder()
				.context(context)
				.callback { _, year, month, dayOfMonth ->
					calendar.set(Calendar.YEAR, year)
					calendar.set(Calendar.MONTH, month)
					calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
					selectedDate = calendar.time
					EventLogger.log("Birthday selected. date=$selectedDate")
				}
				.dialogTheme(R.style.CustomDatePickerDialogTheme)
				.spinnerTheme(R.style.NumberPickerStyle)
				.showTitle(true)
				.defaultDate(yy, mm, dd)
				.minDate(1900, 0, 1)
				.maxDate(maxYY, maxMM, maxDD)
				.build()
				.show()
	}

	private fun updateDateText() {
		// For example, 7 July 2001 becomes "07/07/2001", with day before month whatever the
		// locale.
		val formatter = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
		text = selectedDate?.let { formatter.format(it) } ?: ""
	}

	init {
		// This runs after every property initializer above, so the layout is inflated before
		// setupAttributes touches inputView.
		inflate(context, R.layout.item_user_info_input_view, this)
		setupAttributes(attrs)
	}
}
