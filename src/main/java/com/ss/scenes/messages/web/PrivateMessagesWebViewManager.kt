/*
 * Drives the private messages WebView: configureWebView installs link routing, error tracking,
 * one-time navigation script injection, the JavaScript bridge and the scroll check, and
 * loadRootUrl opens the messages root or one user's inbox. Home links open the navigation menu,
 * member links open native profiles, and other URLs go through interceptUrl to the WebView.
 * isJsEventsLoaded, set by the client callbacks, also steers onBack and error handling;
 * configureWebView must run before release, which nulls the bridge object it unwraps.
 */
package com.ss.scenes.messages.web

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
import com.ss.scenes.user.CurrentUserProfileFragment
import com.ss.scenes.user.UserProfileFragment

@Suppress("ConstantConditionIf")
class PrivateMessagesWebViewManager(
        webView: WebView?,
        private var progressBar: View?,
        var fragment: BaseMainFragment?,
        photoPicker: PhotoPicker?,
        var webViewListener: WebViewListener?,
        val userId: String? = null
) : BaseWebViewManager(webView, photoPicker) {

    companion object {
        private const val LOG_TAG = "PrivateMessagesWebView"
        private const val JS_PREFIX = "javascript:"
        private const val JS_INTERFACE_NAME = "PM_WEB_VIEW_INTERFACE"
        /**
         * Each script is read from assets once and prefixed with javascript: so loadUrl runs it in
         * the current page.
         */
        private var JS_BACK_BUTTON = JS_PREFIX + App.context.getStringFromAssets("js/messages/back_button_event.js")
        private var JS_PULL_TO_REFRESH = JS_PREFIX + App.context.getStringFromAssets("js/messages/pull_to_refresh_event.js")
        private var JS_INIT_NAVIGATION = JS_PREFIX + App.context.getStringFromAssets("js/messages/navigation_init.js")
        internal var JS_CHECK_SCROLL = JS_PREFIX + App.context.getStringFromAssets("js/messages/get_scroll_position.js")
    }

    /**
     * Holds a back-reference to this manager; release clears both sides.
     */
    private var pmJSExecutor: PrivateMessagesJSExecutor? = PrivateMessagesJSExecutor(this)
    /**
     * Set only by an error before the navigation script is injected; it keeps the WebView hidden.
     */
    private var isLoadFailed: Boolean = false
    private var isJsEventsLoaded: Boolean = false // check we point to web shell or to login screen

    fun configureWebView() {
        webView?.let {
            configureWebView(it)
            it.visibility = View.GONE
            it.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    logd(LOG_TAG, "loadUrl $url")

                    // If findId returns "42" after the member part, profileId is 42; a missing or
                    // non-numeric id gives null and falls through.
                    val profileId = url.findId(getMemberProfileUrlPart())?.toIntOrNull()
                    when {
                        url.contains(getHomeButtonUrl()) -> {
                            logd(LOG_TAG, "open navigation menu")
                            webViewListener?.openNavigationMenu()
                        }
                        profileId != null -> {
                            logd(LOG_TAG, "open user profile with id $profileId")
                            openProfileScreen(profileId)
                        }
                        else -> {
                            // Returning false lets the WebView load the URL itself after
                            // interceptUrl has seen it.
                            interceptUrl(url, false)
                            return false
                        }
                    }
                    // True cancels the WebView's own load because the menu or profile was opened
                    // natively.
                    return true
                }

                override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    logd(LOG_TAG, "error $errorCode $description")
                    if (!isJsEventsLoaded) { // show error page only if error with app
                        isLoadFailed = true
                        webViewListener?.onLoadFailed()
                        // Nulling the bar stops later onPageStarted and onPageFinished calls from
                        // toggling it after onLoadFailed.
                        progressBar = null
                    }
                    super.onReceivedError(view, errorCode, description, failingUrl)
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    progressBar?.visibility = View.VISIBLE
                    logd(LOG_TAG, "onPageStarted")

                    super.onPageStarted(view, url, favicon)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    progressBar?.visibility = View.GONE
                    if (!isLoadFailed) {
                        webView?.visibility = View.VISIBLE
                    }

                    logd(LOG_TAG, "onPageFinished")

                    if (!isJsEventsLoaded) {
                        // Inject the navigation script once
                        webView?.loadUrl(JS_INIT_NAVIGATION)
                        // From here on errors no longer trigger onLoadFailed, and onBack may hand
                        // back presses to the page.
                        isJsEventsLoaded = true
                    }
                    super.onPageFinished(view, url)
                }
            }
            // Page scripts reach backButtonEvent through this name; the !! throws if release
            // already ran.
            it.addJavascriptInterface(pmJSExecutor!!, JS_INTERFACE_NAME)
            it.webChromeClient = getDefaultWebChromeClient(LOG_TAG)

            (it as? PrivateMessagesWebView)?.apply {
                // The result arrives asynchronously: "0" on inbox/all sets isScrolledToTop, while
                // "120", null or any other page clears it, so only the top of inbox/all reads as
                // unscrollable.
                onScrollRefreshListener = {
                    evaluateJavascript(JS_CHECK_SCROLL) { result ->
                        isScrolledToTop = (result?.toIntOrNull() == 0) && isRefreshablePage()
                    }
                }
            }
        }
    }

    private fun getHomeButtonUrl() = "/shell-ms/categories"

    private fun getMemberProfileUrlPart() = "dashboard/member/"

    private fun getRootUrl(): String = "${Pref.lastUsedApiModel?.webViewUrl}" +
            "/views/messages?token=${Pref.token}&${nightModeString}"

    private fun getUserInboxRootUrl() = "${Pref.lastUsedApiModel?.webViewUrl}" +
            "/views/messages/inbox/${userId}?&direct=true&token=${Pref.token}&${nightModeString}"

    /**
     * A userId given at construction selects that user's inbox; otherwise the messages root opens.
     */
    fun loadRootUrl() {
        @Suppress("ConstantConditionIf")
        val toLoad = if (userId != null) getUserInboxRootUrl() else getRootUrl()
        // The token is left out of the log
        logd(LOG_TAG, toLoad.substringBefore("token="))
        webView?.loadUrl(toLoad)
    }

    fun openProfileScreen(userId: Int) {
        // The signed-in user's own id opens the current profile directly with no fetch.
        if (Pref.user?.id == userId) {
            fragment?.rvInfo!!.activity.gotoFragment(CurrentUserProfileFragment.newInstance(fragment?.rvInfo),
                    isToAdd = true)
        } else {
            fragment?.showOrHideProgress(true)
            // Other ids fetch the user first under a progress indicator; a failure hides it and
            // shows an alert.
            fragment?.rvInfo!!.subscriptions.add(BackendManager.getUser(userId).subscribe({ res ->
                fragment?.showOrHideProgress(false)
                fragment?.rvInfo!!.activity.gotoFragment(UserProfileFragment.newInstance(res, fragment?.rvInfo),
                        isToAdd = true)
            }, {
                fragment?.showOrHideProgress(false)
                alert(R.string.fetch_user_error_message)
                it.printStackTrace()
            }))
        }
    }

    fun onPullToRefresh(){
        webView?.loadUrl(JS_PULL_TO_REFRESH)
    }

    /**
     * Before the navigation script exists, or on a root page, false lets the host handle back;
     * elsewhere the page's back script runs and true is returned.
     */
    override fun onBack(): Boolean {
        if (!isJsEventsLoaded) {
            return false // it may be error page
        }
        if (!isRootPage()) {
            webView?.loadUrl(JS_BACK_BUTTON)
            return true
        }
        return false
    }

    /**
     * Substring match on the current URL, so .../views/messages/inbox/all counts as root while
     * inbox/123 does not; no URL gives false.
     */
    private fun isRootPage(): Boolean {
        return webView?.url?.let { url ->
            listOf(
                    "views/messages?token",
                    "views/messages/?token",
                    "inbox/all",
                    "favorites/all",
                    "archived/all",
                    "compose/all"
            ).any { url.contains(it) }
        } ?: false
    }

    internal fun isRefreshablePage(): Boolean {
        return webView?.url?.let { url ->
            listOf(
                    "inbox/all"
            ).any { url.contains(it) }
        } ?: false
    }

    /**
     * Drops the fragment, listener, progress bar and bridge; the executor also drops its pointer
     * back here.
     */
    override fun release() {
        super.release()
        pmJSExecutor?.release()
        pmJSExecutor = null
        progressBar = null
        webViewListener = null
        fragment = null
    }
}
