/*
 * Reports keyboard visibility changes along with the available space value.
 */
package com.ss.scenes.base

interface KeyboardListenerFragment {
    fun onKeyboardStateChange(keyboardVisible: Boolean, availableSpace: Int)
}
