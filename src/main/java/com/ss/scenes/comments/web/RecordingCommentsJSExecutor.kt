/*
 * Exposes backButtonEvent to page JavaScript. Calls arrive off the UI thread, so the forced back
 * press is posted to the UI thread.
 */
package com.ss.scenes.comments.web

import android.webkit.JavascriptInterface

import com.pawegio.kandroid.runOnUiThread
import com.ss.App

class RecordingCommentsJSExecutor(var webViewManager: RecordingCommentsWebViewManager?) {

	companion object {
		val LOG_TAG = "RecordingCommentsJSExecutor"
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
