/*
 * Scrolls the comments web view so the focused input stays visible above the on-screen keyboard.
 * onScreenResize tracks the available height and the keyboard state. When the keyboard opens, it
 * collapses the app bar, then either scrolls to a position saved earlier or runs a script that
 * asks the page for the input position. scrollWebViewToPosition scrolls only while the keyboard is
 * open. Otherwise it saves the position for the next keyboard-open event. When the keyboard
 * closes, a script clears input focus.
 */
package com.ss.scenes.playlists

import android.view.View
import android.webkit.WebView
import androidx.core.widget.NestedScrollView
import com.google.android.material.appbar.AppBarLayout
import com.mcxiaoke.koi.ext.dpToPx
import com.mcxiaoke.koi.log.logd
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.PhotoPicker
import com.ss.scenes.base.WebViewListener
import com.ss.scenes.player.web.CommentsWebViewManager

class PlaylistCommentsWebViewManager(
        webView: WebView?,
        webViewContainer: NestedScrollView?,
        progressBar: View?,
        appbar: AppBarLayout?,
        fragment: BaseMainFragment?,
        photoPicker: PhotoPicker,
        webViewListener: WebViewListener
) : CommentsWebViewManager(webView, webViewContainer, progressBar, appbar, fragment, photoPicker, webViewListener){
    override fun scrollWebViewToPosition(pointOfInput: Int) {
        logd("PlaylistCommentsWebViewManager", "scrollWebViewToPosition $pointOfInput isKeyboardOpen $isKeyboardOpen")
        if (isKeyboardOpen) {
            appbar?.setExpanded(false, true)
            webViewContainer?.apply {
                // Falls back to 0 when the fragment, its rvInfo or its activity is missing.
                val statusBarHeight = if (fragment != null && fragment?.rvInfo != null && fragment?.rvInfo?.activity != null) fragment!!.rvInfo!!.activity!!.getStatusBarHeight() else 0

                // Example: screenHeight 1200, dpToPx(122) = 244 at density 2 and a 50px status bar
                // give 906.
                val visibleWebViewHeight = screenHeight - (dpToPx(122) + statusBarHeight)
                // The container's first child height minus the web view height is the content
                // above the web view, given that the web view ends that child.
                val startPoint = this.getChildAt(0).height - (webView?.height ?: 0)
                logd("CommentsWebView", "visibleWebViewHeight $visibleWebViewHeight startPoint $startPoint lastWebInputPosition $lastWebInputPosition pointOfInput $pointOfInput")
                lastWebInputPosition = pointOfInput
                // Puts the input at the bottom of the visible area; startPoint 800, pointOfInput
                // 500 and visible height 906 scroll to 394.
                smoothScrollTo(0, startPoint + pointOfInput - visibleWebViewHeight)
            }
        } else {
            delayedPointOfInput = pointOfInput
        }
    }

    override fun onScreenResize(availableSpace: Int, keyboardVisible: Boolean) {
        logd("CommentsWebView", "isKeyboardOpen $isKeyboardOpen keyboardVisible $keyboardVisible")
        logd("CommentsWebView", "onScreenResize $availableSpace")
        // Holds the keyboard state from before this call, so the branches below react only to open
        // or close transitions.
        val isVisibilityChanged = isKeyboardOpen
        screenHeight = availableSpace
        isKeyboardOpen = keyboardVisible
        if (!isVisibilityChanged && keyboardVisible) {
            appbar?.setExpanded(false, false)
            if (delayedPointOfInput != null) {
                logd("CommentsWebView", "delayedPointOfInput not null")
                scrollWebViewToPosition(delayedPointOfInput!!)
                // Cleared so a saved position is used by only one keyboard opening.
                delayedPointOfInput = null
            } else {
                logd("CommentsWebView", "scroll from keyboard appear")
                webView?.loadUrl(JS_GET_INPUT_POSITION!!)
            }
        } else if (isVisibilityChanged && !keyboardVisible) {
            logd("CommentsWebView", "keyboard close")
            webView?.loadUrl(JS_CLEAR_INPUT_FOCUS!!)
        }
    }
}
