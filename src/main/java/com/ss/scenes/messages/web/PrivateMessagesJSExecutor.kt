/*
 * Bridges the messages page's JavaScript to the app: the page calls backButtonEvent, which
 * forwards the back press to App.activity on the UI thread.
 */
package com.ss.scenes.messages.web

import android.webkit.JavascriptInterface
import com.pawegio.kandroid.runOnUiThread
import com.ss.App

class PrivateMessagesJSExecutor(
        var webViewManager: PrivateMessagesWebViewManager?
) {

    companion object {
        val LOG_TAG = "PrivateMessagesJSExecutor"
    }

    @JavascriptInterface
    fun backButtonEvent() {
        runOnUiThread {
            App.activity.forceBackPressed()
        }
    }
    
    fun release() {
        webViewManager = null
    }
}
