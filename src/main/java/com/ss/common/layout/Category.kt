/*
 * Relative layout that gives access to its children by position: the first child as title text,
 * the second as name text and the last as the see-all view. The getters rely on child order from
 * the layout, so fewer than two children, or non-text views in the first two places, make them
 * throw.
 */
package com.ss.common.layout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView

class Category: RelativeLayout {

    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    fun getTitleView(): AppCompatTextView {
        val views = (0..childCount - 1).map { getChildAt(it) }
        return views.first() as AppCompatTextView
    }

    fun getNameView(): AppCompatTextView {
        val views = (0..childCount - 1).map { getChildAt(it) }
        return views[1] as AppCompatTextView
    }

    fun getSeeAllView(): View {
        val views = (0..childCount - 1).map { getChildAt(it) }
        return views.last()
    }

}
