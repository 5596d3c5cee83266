/*
 * Shows the recording comments page in a WebView and turns links clicked in the page into native
 * screens. configureWebView installs a client that keeps the view hidden until a page finishes
 * loading without error, injects a navigation script once, and sends every URL to a native
 * handler. A home path opens the navigation menu, and URLs carrying a numeric id under a known
 * path part open a profile, private messages or player fragment. All other URLs go to
 * interceptUrl. Call configureWebView before loadRootUrl; release drops the JS bridge and the
 * references to the fragment, listener and progress bar.
 */
package com.ss.scenes.comments.web

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.extensions.alert
import com.ss.common.extensions.findId
import com.ss.common.extensions.getStringFromAssets
import com.ss.common.layout.BaseWebViewManager
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.PhotoPicker
import com.ss.scenes.base.WebViewListener
import com.ss.scenes.messages.PrivateMessagesFragment
import com.ss.scenes.player.PlayerFragment
import com.ss.scenes.user.CurrentUserProfileFragment
import com.ss.scenes.user.UserProfileFragment

class RecordingCommentsWebViewManager(webView: WebView?, private var progressBar: View?,
                                      var fragment: BaseMainFragment?, photoPicker: PhotoPicker,
                                      var webViewListener: WebViewListener?) : BaseWebViewManager(webView = webView, photoPicker = photoPicker) {

    private val homeButtonUrl: String get() = "/shell-ms/categories"
    private val memberProfileUrlPart: String get() = "dashboard/member/"
    private val privateMessagesUrlPart: String get() = "private-message/inbox/"
    private val privateMessagesAltUrlPart: String get() = "views/messages/inbox/"
    private val recordingPlayerUrlPart: String get() = "recording/listen/"
    /**
     * Set by an error that arrives before the script is injected; it keeps onPageFinished from
     * revealing the WebView.
     */
    private var isLoadFailed: Boolean = false
    private var recordingCommentsJSExecutor: RecordingCommentsJSExecutor? = RecordingCommentsJSExecutor(this)
    /**
     * Becomes true on the first onPageFinished. After that, errors are only logged and the
     * navigation script is never injected again.
     */
    private var isJsEventsLoaded = false

    companion object {
        private const val JS_INTERFACE_NAME = "MB_WEB_VIEW_INTERFACE"
        private const val JS_PREFIX = "javascript:"
        /**
         * Script text is read from assets when the companion is first initialized. The javascript:
         * prefix makes loadUrl run it inside the current page rather than navigate.
         */
        private var JS_INIT_NAVIGATION = "$JS_PREFIX${App.context.getStringFromAssets("js/recording-comments/navigation_init.js")}"
        private var JS_BACK_BUTTON = "$JS_PREFIX${App.context.getStringFromAssets("js/recording-comments/back_button_event.js")}"
    }

    fun configureWebView() {
        webView?.let {
            configureWebView(it)
            // Stays hidden until onPageFinished sees no failed load.
            it.visibility = View.GONE

            it.webViewClient = object : WebViewClient() {

                // Always returns true, so the WebView itself never follows a link and every URL is
                // handled natively. The home path is checked before the id, so it wins even when
                // an id is present.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    logd("RecordingCommentsWebView", "loadUrl $url")
                    val itemId = url.parseUrlForItemId()
                    when {
                        url.contains(homeButtonUrl) -> {
                            logd("RecordingCommentsWebView", "open navigation menu")
                            webViewListener?.openNavigationMenu()
                        }
                        itemId != null -> {
                            logd("RecordingCommentsWebView", "try to open item with id $itemId")
                            // If a URL matches several parts, the first in this order wins, the
                            // same order parseUrlForItemId uses.
                            when  {
                                url.contains(memberProfileUrlPart) -> openProfileScreen(itemId)
                                url.contains(privateMessagesUrlPart) -> openPrivateMessagesScreen(itemId)
                                url.contains(privateMessagesAltUrlPart) -> openPrivateMessagesScreen(itemId)
                                url.contains(recordingPlayerUrlPart) -> openRecordingPlayerScreen(itemId)
                            }
                        }
                        else -> {
                            interceptUrl(url)
                        }
                    }
                    return true
                }

                override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    logd("RecordingCommentsWebView", "error $errorCode $description")
                    // Only errors during the initial load, before the script is injected, count as
                    // a failed screen.
                    if (!isJsEventsLoaded) {
                        isLoadFailed = true
                        webViewListener?.onLoadFailed()
                        // Dropping the bar means later page starts and finishes no longer show or
                        // hide it.
                        progressBar = null
                    }
                    super.onReceivedError(view, errorCode, description, failingUrl)
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    progressBar?.visibility = View.VISIBLE
                    logd("RecordingCommentsWebView", "onPageStarted")
                    super.onPageStarted(view, url, favicon)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    progressBar?.visibility = View.GONE

                    if (!isLoadFailed)
                        webView?.visibility = View.VISIBLE

                    logd("RecordingCommentsWebView", "onPageFinished")
                    if (!isJsEventsLoaded) {
                        webView?.loadUrl(JS_INIT_NAVIGATION)
                        isJsEventsLoaded = true
                    }
                    super.onPageFinished(view, url)
                }
            }

            // Throws if configureWebView runs after release, because release nulls the executor.
            it.addJavascriptInterface(recordingCommentsJSExecutor!!, JS_INTERFACE_NAME)

            it.webChromeClient = getDefaultWebChromeClient(consoleTag = "RecordingCommentsWebView")
        }
    }

    /**
     * False both when the WebView is null and when it has history to go back to.
     */
    private val isRootPage: Boolean get() = webView?.canGoBack() == false

    /**
     * Tries each path part in turn and keeps the first non-null findId result. For example, "42"
     * becomes 42, while "abc" becomes null, which sends the URL to interceptUrl.
     */
    private fun String.parseUrlForItemId(): Int? = listOf(memberProfileUrlPart, privateMessagesUrlPart,
            privateMessagesAltUrlPart, recordingPlayerUrlPart).mapNotNull { this.findId(it) }.firstOrNull()
            .also { logd("RecordingCommentsWebView", "parseUrlForItemId $it") }
            ?.toIntOrNull()

    /**
     * Builds base + "/views/comments/#/my-comments/received?token=" + token + "&" +
     * nightModeString. The query sits after the '#', so it reaches the page's client-side routing.
     * A null base or token is appended as the text "null".
     */
    private val rootUrl: String
        get() = StringBuilder().apply {
            append(Pref.lastUsedApiModel?.webViewUrl)
            append("/views/comments/#/my-comments/received?token=")
            append(Pref.token)
            append('&')
            append(nightModeString)
        }.toString()

    fun loadRootUrl() {
        val url = rootUrl
        logd("RecordingCommentsWebView", url)
        webView?.loadUrl(url)
    }

    /**
     * The signed-in user's own id opens their profile straight away. Any other id, including every
     * id when Pref.user is null, first loads the user from the backend while progress is shown.
     */
    fun openProfileScreen(userId: Int) {
        logd("RecordingCommentsWebView", "openProfileScreen $userId")
        fragment?.let { f ->
            f.rvInfo?.let { rvInfo ->

                if (userId == Pref.user?.id)
                    rvInfo.activity.gotoFragment(CurrentUserProfileFragment.newInstance(rvInfo), isToAdd = true)
                else {
                    fragment?.showOrHideProgress(true)
                    // The subscription is kept in rvInfo.subscriptions. Its callbacks read
                    // fragment afresh, so after release they skip the progress update, but success
                    // still navigates through the captured rvInfo.
                    rvInfo.subscriptions.add(BackendManager.getUser(userId).subscribe({ res ->
                        fragment?.showOrHideProgress(false)
                        rvInfo.activity.gotoFragment(UserProfileFragment.newInstance(res, rvInfo), isToAdd = true)
                    },
                            { error ->
                                fragment?.showOrHideProgress(false)
                                alert(R.string.fetch_user_error_message)
                                error.printStackTrace()
                            }))
                }
            }
        }
    }

    /**
     * Does nothing when the fragment or its rvInfo is null, as do the other open methods.
     */
    private fun openPrivateMessagesScreen(userId: Int) {
        logd("RecordingCommentsWebView", "openPrivateMessagesScreen $userId")
        fragment?.let { f ->
            f.rvInfo?.let { rvInfo ->
                rvInfo.activity.gotoFragment(PrivateMessagesFragment.newInstance(userId, rvInfo), isToAdd = true)
            }
        }
    }

    private fun openRecordingPlayerScreen(recordingId: Int) {
        logd("RecordingCommentsWebView", "openRecordingPlayerScreen $recordingId")
        fragment?.let { f ->
            f.rvInfo?.let { rvInfo ->
                rvInfo.activity.gotoFragment(PlayerFragment.newInstance(recordingId, false, rvInfo), isToAdd = true)
            }
        }
    }

    /**
     * Never consumes the back press, even when the page has history.
     */
    override fun onBack(): Boolean = false

    /**
     * The executor is released before it is nulled. After this call, pending callbacks see a null
     * fragment and listener.
     */
    override fun release() {
        super.release()
        recordingCommentsJSExecutor?.release()
        recordingCommentsJSExecutor = null
        progressBar = null
        webViewListener = null
        fragment = null
    }
}
