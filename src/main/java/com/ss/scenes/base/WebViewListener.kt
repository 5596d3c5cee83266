/*
 * Load-failure callback; openNavigationMenu has an empty default, so overriding it is optional.
 */
package com.ss.scenes.base

interface WebViewListener {

    fun onLoadFailed()

    fun openNavigationMenu() {}

}
