/*
 * Runs a WebView that shows the message board web pages, picks the start page from the constructor
 * arguments, and routes link taps back into native screens. configureWebView must run before
 * loadMessageBoardUrl so that the client and the JavaScript bridge are in place. The client
 * handles each URL passed to shouldOverrideUrlLoading: the home link opens the navigation menu and
 * member links open profile screens. After the first finished page, a navigation script is
 * injected once. The flags isJsEventsLoaded and isLoadFailed decide whether errors count as a
 * failed load and whether the view is shown. release drops the bridge and the held references.
 */
package com.ss.scenes.messageboard.web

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
import com.ss.scenes.base.BaseFragment
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.PhotoPicker
import com.ss.scenes.base.WebViewListener
import com.ss.scenes.user.CurrentUserProfileFragment
import com.ss.scenes.user.UserProfileFragment

class MessageBoardWebViewManager(webView: WebView?,
                                 private var progressBar: View?,
                                 var fragment: BaseMainFragment?,
                                 photoPicker: PhotoPicker?,
                                 var webViewListener: WebViewListener?,
                                 val threadId: Int? = null,
                                 val categoryId: Int? = null,
                                 val isToCreateThread: Boolean = false,
                                 val isToEditThread: Boolean = false)
    : BaseWebViewManager(webView, photoPicker) {

    fun configureWebView() {
        webView?.run {
            configureWebView(this)
            // Hidden until a page finishes without a recorded failure, so a failed first load is
            // never shown.
            visibility = View.GONE

            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    logd(LOG_TAG, "loadUrl $url")

                    val profileUrlPart = getMemberProfileUrlPart()
                    val userIdStr = url.findId(profileUrlPart)
                    // toIntOrNull gives null for a non-numeric match, so such URLs fall through to
                    // interceptUrl instead of opening a profile.
                    val userId = userIdStr?.toIntOrNull()
                    // The home check runs first, so a URL that matches both the home path and the
                    // member part opens the menu.
                    if (url.contains(getHomeButtonUrl())) {
                        logd(LOG_TAG, "open navigation menu")
                        webViewListener?.openNavigationMenu()
                    } else if (userId != null) {
                        logd(LOG_TAG, "open user profile with id $userId")
                        openProfileScreen(userId)
                    } else {
                        interceptUrl(url)
                    }
                    // Returning true keeps the WebView from loading any intercepted URL itself, so
                    // navigation happens only through the branches above.
                    return true
                }

                override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    logd(LOG_TAG, "error $errorCode $description")
                    // Only errors before the first finished page, when the init script has not yet
                    // run, mark the load as failed; later errors are just logged.
                    if (!isJsEventsLoaded) {
                        isLoadFailed = true
                        webViewListener?.onLoadFailed()
                        // Dropping the bar stops later onPageStarted and onPageFinished calls from
                        // showing or hiding it.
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
                    // isLoadFailed is never cleared in this class, so after a failed first load
                    // the view stays hidden.
                    if (!isLoadFailed) webView?.visibility = View.VISIBLE
                    logd(LOG_TAG, "onPageFinished")
                    // Injects the navigation script only once, after the first page finishes.
                    if (!isJsEventsLoaded) {
                        webView?.loadUrl(JS_INIT_NAVIGATION)
                        isJsEventsLoaded = true
                    }
                    super.onPageFinished(view, url)
                }
            }

            // Needs the executor, which release sets to null, so this must run before release.
            addJavascriptInterface(messageBoardJSExecutor!!, JS_INTERFACE_NAME)

            webChromeClient = getDefaultWebChromeClient(LOG_TAG)
        }
    }

    /**
     * Every start URL shares the base, token and night-mode suffix; for example, threadId 42 gives
     * .../topics/42?token=...&backToApp=true&... Only the root URL omits backToApp.
     */
    private fun getRootUrl() = "${Pref.lastUsedApiModel?.webViewUrl}/views/comments/#" +
            "/shell-ms/categories?token=${Pref.token}&${nightModeString}"

    private fun getThreadRootUrl() = "${Pref.lastUsedApiModel?.webViewUrl}/views/comments/#" +
            "/shell-ms/topics/${threadId}?token=${Pref.token}&backToApp=true&${nightModeString}"

    private fun getEditThreadRootUrl() = "${Pref.lastUsedApiModel?.webViewUrl}/views/comments/#" +
            "/shell-ms/topics/${threadId}/edit-contest?token=${Pref.token}&backToApp=true&${nightModeString}"

    private fun getCategoryRootUrl() = "${Pref.lastUsedApiModel?.webViewUrl}/views/comments/#" +
            "/shell-ms/subcategories/${categoryId}?token=${Pref.token}&backToApp=true&${nightModeString}"

    private fun getCreateThreadRootUrl() = "${Pref.lastUsedApiModel?.webViewUrl}/views/comments/#" +
            "/shell-ms/topics/create/${categoryId}?token=${Pref.token}&backToApp=true&${nightModeString}"

    fun loadMessageBoardUrl() {
        when {
            // A thread id outranks a category id, and each flag matters only with its id; for
            // example, threadId 5 with categoryId 3 and isToCreateThread true opens thread 5.
            threadId != null && isToEditThread -> getEditThreadRootUrl()
            threadId != null -> getThreadRootUrl()
            categoryId != null && isToCreateThread -> getCreateThreadRootUrl()
            categoryId != null -> getCategoryRootUrl()
            else -> getRootUrl()
        }.let {
            // the token is left out of the log
            logd(LOG_TAG, it.substringBefore("?token="))
            webView?.loadUrl(it)
        }
    }

    fun openProfileScreen(userId: Int) {
        // A missing stored user counts as not the current user.
        val isCurrentUser = Pref.user?.let { userId == it.id } ?: false
        if (isCurrentUser) {
            // The current user's own profile opens directly, without a backend request.
            fragment?.rvInfo!!.activity.gotoFragment(CurrentUserProfileFragment.newInstance(
                    fragment?.rvInfo) as BaseFragment, isToAdd = true)
            return
        }
        fragment?.showOrHideProgress(true)
        // On both success and error the progress indicator is hidden before navigating or
        // alerting.
        fragment?.rvInfo!!.subscriptions.add(BackendManager.getUser(userId)
                .subscribe({ res ->
                    fragment?.showOrHideProgress(false)
                    fragment?.rvInfo!!.activity.gotoFragment(UserProfileFragment.newInstance(res,
                            fragment?.rvInfo) as BaseFragment, isToAdd = true)
                }, {
                    fragment?.showOrHideProgress(false)
                    alert(R.string.fetch_user_error_message)
                    it.printStackTrace()
                }))
    }

    /**
     * Returns true when the page consumed the back press; off the root page, the page's own back
     * script runs instead of WebView history.
     */
    override fun onBack(): Boolean {
        if (!isRootPage()) {
            webView?.loadUrl(JS_BACK_BUTTON)
            return true
        }
        return false
    }

    /**
     * With no WebView this gives false, so onBack then reports the press as handled.
     */
    private fun isRootPage() = webView?.canGoBack()?.let { !it } ?: false

    private fun getHomeButtonUrl() = "/shell-ms/categories"

    private fun getMemberProfileUrlPart() = "dashboard/member/"

    override fun release() {
        // The bridge is removed before the base release and before the executor is dropped.
        webView?.removeJavascriptInterface(JS_INTERFACE_NAME)
        super.release()
        messageBoardJSExecutor?.release()
        messageBoardJSExecutor = null
        progressBar = null
        webViewListener = null
        fragment = null
    }

    companion object {
        private const val LOG_TAG = "MessageBoardWebView"
        private const val JS_PREFIX = "javascript:"
        /**
         * Scripts are read from assets when the companion initializes, and the javascript: prefix
         * makes loadUrl run them in the page.
         */
        private var JS_INIT_NAVIGATION = "$JS_PREFIX${getStringFromAssets(
                "js/message-board/navigation_init.js")}"
        private var JS_BACK_BUTTON = "$JS_PREFIX${getStringFromAssets(
                "js/message-board/back_button_event.js")}"
        private const val JS_INTERFACE_NAME = "MB_WEB_VIEW_INTERFACE"
    }

    /**
     * Set once the init script has been injected; it also separates early load errors from later
     * ones.
     */
    private var isJsEventsLoaded = false
    private var isLoadFailed = false
    /**
     * Created with this manager and exposed to the page under JS_INTERFACE_NAME.
     */
    private var messageBoardJSExecutor: MessageBoardJSExecutor? = MessageBoardJSExecutor(this)
}
