/*
 * A callback invoked when a permission request returns a result.
 */
package com.ss.scenes.base

interface PermissionGrantedListener {
    fun onPermissionResult()
}
