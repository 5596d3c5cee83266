/*
 * Single callback for a component that reacts to the screen being locked.
 */
package com.ss.scenes.base

interface ScreenLockListener {

    fun onScreenLocked()

}
