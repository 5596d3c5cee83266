/*
 * Compound view that inflates a title, a tinted icon and a container, and styles them once from
 * its ChevronElement XML attributes when it is built. Clicks are taken only from the container and
 * handed to a listener stored by the overridden setOnClickListener.
 */
package com.ss.common.layout

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R

class ChevronElement @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): FrameLayout(context, attrs, defStyleAttr) {

    // Declared before the init block so the values read from attributes are not reset afterwards
    var elementColor: Int = 0
    var elementText: String? = null
    var elementTextColor: Int = 0
    var elementTextSize: Float = 0.0f

    /**
     * Kept here instead of in View's own listener slot, so the frame itself never becomes
     * clickable.
     */
    private var mOnClickListener: OnClickListener? = null

    init {
        inflate(context, R.layout.item_horz_chevron_item, this)
        setupAttributes(attrs)
    }

    private fun getTitleView(): TextView {
        return findViewById(R.id.titleView)
    }

    private fun getIconView(): ImageView {
        return findViewById(R.id.iconView)
    }

    private fun getContainerLayout(): View {
        return findViewById(R.id.containerLayout)
    }

    /**
     * With null attrs every lookup below returns its default, so color and size stay 0 and text
     * stays null.
     */
    private fun setupAttributes(attrs: AttributeSet?) {
        val array = context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.ChevronElement,
                0, 0)

        elementColor = array.getColor(R.styleable.ChevronElement_elementColor, 0)
        elementText = array.getString(R.styleable.ChevronElement_elementText)
        // Pixel offsets are cut down to whole pixels, so 14.6px becomes 14.
        elementTextSize = array.getDimensionPixelOffset(R.styleable.ChevronElement_elementTextSize, 0).toFloat()
        elementTextColor = array.getColor(R.styleable.ChevronElement_elementTextColor, 0)

        // Applied only once, here; changing the properties afterwards does not update the views.
        init()

        array.recycle()
    }

    private fun init() {

        val titleView = getTitleView()
        titleView.text = elementText

        // 0 means unset, so with only elementColor given, the title and the icon share that color.
        if (elementTextColor != 0) {
            titleView.setTextColor(elementTextColor)
        } else {
            titleView.setTextColor(elementColor)
        }

        // A size of 0 keeps the layout's own text size; the value is already in pixels, hence
        // COMPLEX_UNIT_PX.
        if (elementTextSize != 0f) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, elementTextSize)
        }

        getIconView().setColorFilter(elementColor)

        getContainerLayout().onClick {
            mOnClickListener?.onClick(this@ChevronElement)
        }

    }

    /**
     * Only stores the listener without calling super, so it fires solely on container taps.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        mOnClickListener = l
    }

}
