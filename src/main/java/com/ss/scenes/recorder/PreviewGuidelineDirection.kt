/*
 * The four sides a recorder preview guideline can point toward.
 */
package com.ss.scenes.recorder

internal enum class PreviewGuidelineDirection {
    LEFT,
    TOP,
    RIGHT,
    BOTTOM
}
