/*
 * Places the lyrics guideline once the watched view has been measured. On each global layout pass
 * it checks for a nonzero measured size, then unregisters itself and sets the guideline's begin
 * offset. The offset is the camera container's top, clamped at 0, minus the lyrics padding, with
 * the padding skipped when the top is smaller than it. This is the same calculation
 * RecordManager.refreshLyricsGuideline does when the view is already measured.
 */
package com.ss.scenes.recorder

import android.view.View
import android.view.ViewTreeObserver
import androidx.constraintlayout.widget.ConstraintLayout
import com.mcxiaoke.koi.log.logd
import com.ss.R

/**
 * Record manager lyrics guideline listener
 *
 */
class RecordManagerLyricsGuidelineListener(private val view: View,
                                           private val manager: RecordManager) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        if (view.measuredWidth > 0 && view.measuredHeight > 0) {
            // Unregistering first means the guideline is set at most once per listener, even
            // though layout passes keep coming.
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            manager.recorderFragment?.let { fragment ->
                fragment.lyricsGuideline?.let { lyricsGuideline ->
                    val params = lyricsGuideline.layoutParams as ConstraintLayout.LayoutParams
                    val lyricsPadding = lyricsGuideline.context.resources.getDimensionPixelOffset(R.dimen.recorder_camera_lyrics_padding)
                    val topValue = Math.max(fragment.recorder_camera_container?.top ?: 0, 0)
                    val lyricsOffset = if (topValue >= lyricsPadding) (topValue - lyricsPadding) else topValue
                    logd("lyricsGuideline", "topValue $topValue top ${fragment.recorder_camera_container?.top} lyricsOffset $lyricsOffset")
                    params.guideBegin = lyricsOffset
                    lyricsGuideline.layoutParams = params
                }
            }
        }
    }
}
