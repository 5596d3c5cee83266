/*
 * Lets page JavaScript trigger a forced back press, which runs on the UI thread; release clears
 * the stored manager reference.
 */
package com.ss.scenes.messageboard.web

import android.webkit.JavascriptInterface
import com.pawegio.kandroid.runOnUiThread
import com.ss.App

class MessageBoardJSExecutor(var webViewManager: MessageBoardWebViewManager?) {

    companion object {
        val LOG_TAG = "MessageBoardJSExecutor"
    }

    @JavascriptInterface
    fun backButtonEvent() {
        runOnUiThread {
            App.activity.forceBackPressed()
        }
    }

    fun release() {
        this.webViewManager = null
    }

}
