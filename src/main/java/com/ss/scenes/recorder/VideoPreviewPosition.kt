/*
 * Stores the four edges of a video preview and returns the edge chosen by a guideline direction.
 */
package com.ss.scenes.recorder

internal data class VideoPreviewPosition(val left: Float,
                                         val top: Float,
                                         val right: Float,
                                         val bottom: Float) {
    /**
     * The when covers every direction with no else, so adding a direction requires a new branch
     * here.
     */
    fun getDirectionValue(direction: PreviewGuidelineDirection): Float {
        return when (direction) {
            PreviewGuidelineDirection.LEFT -> left
            PreviewGuidelineDirection.TOP -> top
            PreviewGuidelineDirection.RIGHT -> right
            PreviewGuidelineDirection.BOTTOM -> bottom
        }
    }
}
