/*
 * Measures every page at its natural height and fixes the pager's own height to the tallest of
 * them.
 */
package com.ss.scenes.playlists.pager

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager that takes the height of its tallest child.
 */
class ResizableViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasureSpec = heightMeasureSpec
        var height = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)

            // An unspecified height spec lets each child report its natural height, while the
            // width keeps the pager's spec.
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            val h = child.measuredHeight
            if (h > height) height = h
        }


        // With no children, or when every child measures 0, the incoming height spec is passed on
        // unchanged.
        if (height != 0) {

            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
