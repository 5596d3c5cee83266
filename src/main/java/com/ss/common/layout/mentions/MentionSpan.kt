/*
 * Creates rounded mention spans that carry a user id: the input variant uses 12sp text and 3dp
 * padding, while the default uses 14sp and 4dp unless overridden.
 */
package com.ss.common.layout.mentions

import com.mcxiaoke.koi.ext.dpToPx
import com.ss.common.extensions.spToPx

class MentionSpan(val userId: Int?, mTextSize: Float, paddingY: Int) : RoundedSpan(mTextSize, paddingY) {
    companion object {
        fun createInputSpan(userId: Int?) = MentionSpan(userId, 12f.spToPx(), 3.dpToPx())

        fun createDefaultSpan(userId: Int?, textSize: Float = 14f, paddingY: Int = 4) = MentionSpan(userId, textSize.spToPx(), paddingY.dpToPx())
    }


}
