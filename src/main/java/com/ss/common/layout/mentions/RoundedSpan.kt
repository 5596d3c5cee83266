/*
 * Draws a span's text as a tag: first a filled rounded rectangle, then the text in a fixed size
 * and color, then a 1dp rounded border. Both getSize and draw measure with a copy of the given
 * paint set to mTextSize. This way the width reserved in the layout matches the drawn box, which
 * is the text width plus PADDING_X on each side. Colors are read once at construction from the app
 * theme and resources.
 */
package com.ss.common.layout.mentions

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.text.style.ReplacementSpan
import com.mcxiaoke.koi.ext.dpToPx
import com.ss.App
import com.ss.R
import com.ss.common.extensions.getColorAltFromApp
import com.ss.common.extensions.getColorFromApp
import com.ss.common.extensions.spToPx

open class RoundedSpan(val mTextSize: Float = 14f.spToPx(), val paddingY: Int = 4.dpToPx()) : ReplacementSpan() {
    companion object {
        private const val CORNER_RADIUS = 12.0f

        private val PADDING_X = 6.dpToPx()

        /**
         * Extra lift applied to the text baseline in draw.
         */
        private val MAGIC_NUMBER = 2.dpToPx()
    }

    private var mBackgroundColor = getColorAltFromApp(R.attr.brightDarkBackgroundColor, App.activity)
    private var mBorderColor = getColorAltFromApp(R.attr.mentionsBorderColor, App.activity)
    private var mTextColor = getColorFromApp(R.color.ss_cyan)

    override fun draw(canvas: Canvas,
                      text: CharSequence?,
                      start: Int,
                      end: Int,
                      x: Float,
                      top: Int,
                      y: Int,
                      bottom: Int,
                      originPaint: Paint) {

        // A copy is used so that changing size, color and style leaves the layout's own paint
        // untouched.
        val paint = Paint(originPaint)
        paint.textSize = mTextSize

        paint.color = mBackgroundColor
        // The box height comes from mTextSize plus padding, not from the line's bottom; for
        // example, 14px text with 4px padding gives a box 22px tall starting at top.
        val realBottom = top + paddingY + mTextSize + paddingY
        val realRight = x + getTagWidth(text, start, end, paint)
        val rect = RectF(x, top.toFloat(), realRight, realBottom)
        canvas.drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, paint)

        paint.color = mTextColor
        // The baseline sits paddingY plus MAGIC_NUMBER above the bottom of the box.
        canvas.drawText(text.toString(), start, end, x + PADDING_X, realBottom - paddingY - MAGIC_NUMBER, paint)

        paint.color = mBorderColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.dpToPx().toFloat()
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
        canvas.drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, paint)
    }

    private fun getTagWidth(text: CharSequence?, start: Int, end: Int, paint: Paint) =
            Math.round(PADDING_X + paint.measureText(text?.subSequence(start, end).toString()) + PADDING_X)

    override fun getSize(originPaint: Paint,
                         text: CharSequence?,
                         start: Int,
                         end: Int,
                         fm: Paint.FontMetricsInt?): Int {
        val paint = Paint(originPaint)
        paint.textSize = mTextSize

        // fm is left unchanged, so line height still follows the original paint.
        return getTagWidth(text, start, end, paint)
    }
}
