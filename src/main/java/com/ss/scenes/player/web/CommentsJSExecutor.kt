/*
 * Bridge object exposed to a comments WebView's JavaScript. Methods marked as JavaScript
 * interfaces log the call and forward the layout numbers to the manager. The forwarding is posted
 * to the UI thread, and release clears the manager so later calls from the page do nothing.
 */
package com.ss.scenes.player.web

import com.mcxiaoke.koi.log.logd
import com.pawegio.kandroid.runDelayedOnUiThread
import com.pawegio.kandroid.runOnUiThread

class CommentsJSExecutor(var commentsWebViewManager: CommentsWebViewManager?) {

    companion object {
        val LOG_TAG = CommentsJSExecutor::class.java.simpleName
    }

    @android.webkit.JavascriptInterface
    public fun logMessage(message: String) {
        logd(LOG_TAG, "message: $message")
    }

    @android.webkit.JavascriptInterface
    public fun onInputFocusGain(elementBottom: Int, windowHeight: Int) {
        logd(LOG_TAG, "onInputFocusGain $elementBottom $windowHeight")
        // Posted to the UI thread, so the manager is called there and not on the thread running
        // this method.
        runOnUiThread {
            commentsWebViewManager?.onInputFocusGain(elementBottom, windowHeight)
        }
    }

    @android.webkit.JavascriptInterface
    public fun onEmoticonPanelShowed(elementBottom: Int, windowHeight: Int) {
        logd(LOG_TAG, "onEmoticonPanelShowed $elementBottom $windowHeight")
        // Delayed by 500 ms before reaching the manager, unlike the focus callback.
        runDelayedOnUiThread(500) {
            commentsWebViewManager?.onEmoticonPanelShowed(elementBottom, windowHeight)
        }
    }

    fun release() {
        // Callbacks already posted read this field when they run, so they skip the manager once it
        // is null.
        commentsWebViewManager = null
    }
}
