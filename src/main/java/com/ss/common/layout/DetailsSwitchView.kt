/*
 * Builds a labelled toggle row from an inflated layout: a title, a clickable container, an active
 * switch, a disabled mirror switch and an optional gold badge. Styled XML attributes are copied
 * into private fields once at construction, and init then wires the views from those fields. The
 * fields isElementChecked and isElementEnabled hold the shared state. The isChecked and
 * isToggleEnabled setters, the container click and the active switch's listener all update these
 * fields and then call updateTitleState, so the title colour and the mirror's visibility follow.
 * Outside code learns of changes through onCheckedChangeListener.
 */
package com.ss.common.layout

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.IntDef
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.extensions.getColorAltFromApp
import com.ss.common.extensions.getColorFromApp
import com.ss.common.extensions.showOrHide
import com.suke.widget.SwitchButton

class DetailsSwitchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    private var elementText: String? = null
    private var isElementEnabled = false
    private var isElementChecked = false
    private var elementTextSize = 0f
    @ElementStyle
    private var elementStyle = 0
    @ElementSizeStyle
    private var elementSizeStyle = 0
    private var hasGoldIcon = false
    var onCheckedChangeListener: SwitchButton.OnCheckedChangeListener? = null

    /**
     * Each accessor calls findViewById on every use instead of caching the view, so these work
     * only after the inflate in the init block has run.
     */
    private val details_switch_title: TextView get() = findViewById(R.id.details_switch_title)
    private val details_switch_container: ViewGroup get() = findViewById(R.id.details_switch_container)
    private val details_switch_button: SwitchButton get() = findViewById(R.id.details_switch_button)
    private val details_switch_button_disabled: SwitchButton get() = findViewById(R.id.details_switch_button_disabled)
    private val details_gold_view: TextView get() = findViewById(R.id.details_gold_view)

    companion object {
        const val STYLE_LIGHT = 0
        const val STYLE_DARK = 1

        const val SIZE_STYLE_EXTENDED = 0
        const val SIZE_STYLE_COMPACT = 1
    }

    init {
        inflate(context, R.layout.item_details_switch_view, this)
        setupAttributes(attrs)
    }

    private fun setupAttributes(attrs: AttributeSet?) {
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.DetailsSwitchView, 0, 0)
        // Indices into R.styleable.DetailsSwitchView
        elementText = attributes.getString(5) ?: ""
        isElementEnabled = attributes.getBoolean(1, true)
        isElementChecked = attributes.getBoolean(0, false)
        // The size is read in pixels, and 0 means none was given. In that case the check in init
        // leaves the layout's own text size in place.
        elementTextSize = attributes.getDimensionPixelOffset(6, 0).toFloat()
        elementStyle = attributes.getInt(4, STYLE_LIGHT)
        elementSizeStyle = attributes.getInt(3, SIZE_STYLE_EXTENDED)
        hasGoldIcon = attributes.getBoolean(2, false)
        // This runs before recycle, but it reads only the fields copied above, never the
        // TypedArray.
        init()
        attributes.recycle()
    }

    var isChecked: Boolean
        get() = isElementChecked
        set(value) {
            isElementChecked = value
            details_switch_button.isChecked = value
            details_switch_button_disabled.isEnabled = true
            details_switch_button_disabled.isChecked = value
            details_switch_button_disabled.isEnabled = false
            updateTitleState()
        }

    var isToggleEnabled: Boolean
        get() = isElementEnabled
        set(value) {
            isElementEnabled = value
            details_switch_button.isEnabled = value
            details_switch_container.isEnabled = value
            updateTitleState()
        }

    private fun init() {
        details_switch_title.text = this.elementText ?: ""
        if (elementTextSize != 0.0f)
            details_switch_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, elementTextSize)
        updateTitleState()

        // The light style stretches the container to full width, while the dark style wraps its
        // content.
        details_switch_container.layoutParams = LayoutParams(if (elementStyle == STYLE_LIGHT) MATCH_PARENT else WRAP_CONTENT, WRAP_CONTENT)
        details_switch_container.isEnabled = isElementEnabled

        // The click goes through the isChecked setter, so both switches, the field and the title
        // colour change together. A click while toggling is disabled does nothing.
        details_switch_container.onClick {
            if (isToggleEnabled) {
                isChecked = !isChecked
            }
        }

        details_switch_button.apply {
            // The active switch starts checked only if the row is also enabled, while the disabled
            // mirror below shows the raw checked flag. For example, checked=true with
            // enabled=false gives an unchecked, disabled active switch and a visible, checked
            // mirror.
            isChecked = isElementChecked && isElementEnabled
            isEnabled = isElementEnabled
            setOnCheckedChangeListener { button, isChecked ->
                isElementChecked = isChecked
                updateTitleState()
                // The outside listener is called after the internal flag and the title colour are
                // updated, so it sees a consistent row.
                this@DetailsSwitchView.onCheckedChangeListener?.onCheckedChanged(button, isChecked)
            }
        }

        details_switch_button_disabled.apply {
            showOrHide(!isElementEnabled)
            isChecked = isElementChecked
            isEnabled = false
        }

        details_gold_view.showOrHide(hasGoldIcon)
    }

    private fun updateTitleState() {
        // The dark style always uses the fixed white-dark colour. Otherwise, enabled and checked
        // together give mainTextColor, and any other combination gives semiDarkTextColor.
        val isEnabled = isElementEnabled && isElementChecked
        details_switch_title.setTextColor(
                if (elementStyle == STYLE_DARK) getColorFromApp(R.color.ss_white_dark, context)
                else getColorAltFromApp(if (isEnabled) R.attr.mainTextColor else R.attr.semiDarkTextColor, context))
        // The disabled mirror is shown exactly when toggling is off.
        details_switch_button_disabled.showOrHide(!isToggleEnabled)
    }

    @Retention(AnnotationRetention.RUNTIME)
    @IntDef(STYLE_LIGHT, STYLE_DARK)
    annotation class ElementStyle

    @Retention(AnnotationRetention.RUNTIME)
    @IntDef(SIZE_STYLE_EXTENDED, SIZE_STYLE_COMPACT)
    annotation class ElementSizeStyle
}
