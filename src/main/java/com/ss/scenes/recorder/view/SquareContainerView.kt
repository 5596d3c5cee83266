/*
 * ConstraintLayout that sets one side from the other through heightRatio. In portrait the width
 * spec passes through and the height becomes exactly heightRatio × width, so a 1080 px width at
 * ratio 0.75 gives 810 px. In landscape the height spec's size is used exactly, and the width
 * becomes heightRatio × that size.
 */
package com.ss.scenes.recorder.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

class SquareContainerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    var heightRatio = 1.0f
        set(value) {
            if (field != value) {
                field = value
                // Only redraws, so the new ratio takes effect at the next measure pass.
                invalidate()
            }
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthMeasureSpec1 = widthMeasureSpec
        val heightMeasureSpec1: Int
        val context = context
        if (MiscUtils.isOrientationLandscape(context)) {
            val width: Int = View.MeasureSpec.getSize(heightMeasureSpec)
            widthMeasureSpec1 = View.MeasureSpec.makeMeasureSpec((heightRatio * width).toInt(), View.MeasureSpec.EXACTLY)
            heightMeasureSpec1 = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
        } else {
            val width: Int = View.MeasureSpec.getSize(widthMeasureSpec)
            heightMeasureSpec1 = View.MeasureSpec.makeMeasureSpec((heightRatio * width).toInt(), View.MeasureSpec.EXACTLY)
        }
        super.onMeasure(widthMeasureSpec1, heightMeasureSpec1)
    }
}
