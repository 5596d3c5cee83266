/*
 * Adds a progress ring to a circular image view. A full circle is drawn in backgroundColor, and
 * over it a clockwise arc starting at the top covers percent of the circle in borderColor.
 * Changing percent causes a redraw.
 */
package com.ss.common.layout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import com.ss.R
import de.hdodenhof.circleimageview.CircleImageView

class PercentCircleImageView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : CircleImageView(context, attrs, defStyleAttr) {
    internal var rect: RectF? = null
    internal val paint = Paint()
    internal var percent = 40f
        set(value) {
            if (value != field) {
                field = value
                postInvalidate()
            }
        }
    internal var borderColor = resources.getColor(R.color.ss_green)
    internal var borderWidth = resources.getDimensionPixelSize(R.dimen.gap_tiny)
    internal var backgroundColor: Int = 0

    init {
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing extra is drawn when the border colour is fully transparent or percent is
        // negative.
        if (Color.alpha(borderColor) != 0 && !(percent < 0)) {
            if (rect == null) {
                val halfBorderWidth = borderWidth / 2f
                // The rectangle is inset by half the stroke width so the ring stays inside the
                // view. It is computed on the first draw and reused afterwards.
                rect = RectF(halfBorderWidth, halfBorderWidth, width.toFloat() - halfBorderWidth, height.toFloat() - halfBorderWidth)
            }
            val centerX = rect!!.centerX()
            val centerY = rect!!.centerY()
            val radius = (rect!!.width() / 2).toFloat()
            paint.strokeWidth = borderWidth.toFloat()
            paint.color = backgroundColor
            canvas.drawCircle(centerX, centerY, radius, paint)
            // For example, 40 percent gives 144 degrees, drawn clockwise from -90, which is the
            // top.
            val sweepAngle = percent * 360 / 100
            paint.strokeWidth = borderWidth.toFloat()
            paint.color = borderColor
            canvas.drawArc(rect!!, -90f, sweepAngle, false, paint)
        }

    }
}
