package com.ss.common.layout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.ss.R
import com.ss.common.extensions.getColorFromApp

/**
 * A horizontal bar filled in proportion to value / maxValue (the recorder shows how many video
 * frames wait in the queue). Values are clamped to 0..maxValue when drawn.
 */
class RecorderPerformanceBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private var maxValue = 1.0f
    private var currentValue = 0f
    private val paint = Paint().apply { color = getColorFromApp(R.color.ss_red_light) }
    private val rect = Rect()

    val value: Float
        get() = currentValue

    fun setMaxValue(maxValue: Float) {
        this.maxValue = maxValue
        postInvalidate()
    }

    // postInvalidate lets the value be set from any thread.
    fun setValue(value: Float) {
        if (value != currentValue) {
            currentValue = value
            postInvalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(getColorFromApp(R.color.ss_opacity))
        if (maxValue <= 0f) return
        canvas.getClipBounds(rect)
        rect.right = rect.left + (rect.width() * (currentValue / maxValue).coerceIn(0f, 1f)).toInt()
        canvas.drawRect(rect, paint)
    }
}
