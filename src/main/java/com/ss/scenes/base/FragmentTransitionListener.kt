/*
 * A callback that lets a fragment react when it is exited.
 */
package com.ss.scenes.base

interface FragmentTransitionListener {
    fun onFragmentExit()
}
