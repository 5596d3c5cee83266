/*
 * Hosts a recording's comments page in a WebView and connects its inputs and scrolling to native
 * layout, keyboard and navigation events. configureWebView must run before loadCommentsUrl, and it
 * must not run after release. It installs a client that opens member-profile links as native
 * screens and injects the init and focus-listener scripts once the page finishes. Keyboard changes
 * and input positions arrive in page coordinates, and scrollWebViewToPosition turns them into
 * scrolls of the enclosing NestedScrollView. A scroll request made while the keyboard is closed is
 * stored until the keyboard opens.
 */
package com.ss.scenes.player.web

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.widget.NestedScrollView
import com.google.android.material.appbar.AppBarLayout
import com.mcxiaoke.koi.ext.dpToPx
import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.UserResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.findId
import com.ss.common.extensions.getColorAltFromApp
import com.ss.common.extensions.getStringFromAssets
import com.ss.common.layout.BaseWebViewManager
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.PhotoPicker
import com.ss.scenes.base.WebViewListener
import com.ss.scenes.user.CurrentUserProfileFragment
import com.ss.scenes.user.UserProfileFragment

open class CommentsWebViewManager(webView: WebView?,
                                  var webViewContainer: NestedScrollView?,
                                  private var progressBar: View?,
                                  var appbar: AppBarLayout?,
                                  var fragment: BaseMainFragment?,
                                  photoPicker: PhotoPicker?,
                                  var webViewListener: WebViewListener?): BaseWebViewManager(webView, photoPicker) {

    companion object {
        /**
         * Each script is read from assets once, when the companion is first used, and is prefixed
         * with javascript: so that loadUrl runs it in the current page instead of navigating away.
         */
        private val JS_PREFIX = "javascript:"
        private val JS_INTERFACE_NAME = "COMMENTS_WEB_VIEW_INTERFACE"
        private var JS_SET_LISTENER_ON_INPUT_FOCUS = JS_PREFIX + getStringFromAssets("js/comments/inputs_listeners.js")
        internal var JS_CLEAR_INPUT_FOCUS = JS_PREFIX + getStringFromAssets("js/comments/clear_input_focus.js")
        private var JS_INIT = JS_PREFIX + getStringFromAssets("js/comments/init.js")
        internal var JS_GET_INPUT_POSITION = JS_PREFIX + getStringFromAssets("js/comments/get_input_position.js")
        private var JS_SCROLL_LOAD_EVENT = JS_PREFIX + getStringFromAssets("js/comments/scroll_load_event.js")
    }

    interface CommentsWebViewEvents {
        fun onPageLoaded()
    }

    /**
     * Set when a scroll is requested while the keyboard is closed, and cleared by onScreenResize
     * once the keyboard opens and the scroll is applied.
     */
    protected var delayedPointOfInput: Int? = null
    /**
     * Starts at 0, so the first layout with a nonzero height counts as a change.
     */
    private var oldWebViewHeight = 0

    /**
     * Stays false from loadCommentsUrl until onPageFinished. It decides whether a load error is
     * reported and whether layout changes re-inject the page scripts.
     */
    private var isPageLoaded = false
    protected var isKeyboardOpen = false
    protected var screenHeight: Int = 0
    protected var lastWebInputPosition: Int = 0

    /**
     * Exposed to the page under JS_INTERFACE_NAME in configureWebView. release nulls it, so
     * configureWebView's !! assertion would throw if it ran after release.
     */
    private var commentsJSExecutor: CommentsJSExecutor? = CommentsJSExecutor(this)

    fun configureWebView() {
        webView?.also { webView ->
            configureWebView(webView, getColorAltFromApp(R.attr.brightBackgroundColor), false)

            webView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    logd("CommentsWebView", "loadUrl $url")

                    // A URL that holds memberProfileUrlPart followed by an integer id opens a
                    // native profile. Every other URL goes to interceptUrl. Returning true means
                    // the WebView never navigates by itself.
                    val userId = url.findId(memberProfileUrlPart)?.toIntOrNull()
                    if (userId != null) {
                        logd("CommentsWebView", "open user profile with id $userId")
                        openProfileScreen(userId)
                    } else {
                        this@CommentsWebViewManager.interceptUrl(url)
                    }

                    return true
                }

                override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    logd("CommentsWebView", "error $errorCode $description")
                    // Errors are reported only before the first successful finish. Clearing
                    // progressBar turns the later hide in onPageFinished into a no-op.
                    if (!isPageLoaded) {
                        webViewListener?.onLoadFailed()
                        progressBar = null
                    }

                    super.onReceivedError(view, errorCode, description, failingUrl)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    logd("CommentsWebView", "onPageFinished")

                    // The init script runs first, then the progress view is hidden and the focus
                    // listeners are installed. The page is marked as loaded last, so the layout
                    // listener cannot re-inject scripts before init has run.
                    webView?.loadUrl(JS_INIT)
                    progressBar?.visibility = View.GONE
                    reloadEvents()
                    isPageLoaded = true
                    super.onPageFinished(view, url)
                }

            }

            webView.webChromeClient = getDefaultWebChromeClient("CommentsWebView")

            // Acts only when the height changes. For example, a keyboard shrinking the view from
            // 1600 to 900 px re-installs the focus listeners. If the keyboard is open, it also
            // asks the page for the focused input's position.
            webView.addOnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ ->
                val newHeight = bottom - top

                if (oldWebViewHeight != newHeight) {
                    if (isPageLoaded) {
                        logd("CommentsWebView", "reload listeners from layout change")
                        reloadEvents()
                        webView?.loadUrl(JS_SET_LISTENER_ON_INPUT_FOCUS)
                    }

                    if (isPageLoaded && isKeyboardOpen) {
                        webView?.loadUrl(JS_GET_INPUT_POSITION)
                    }

                    oldWebViewHeight = newHeight
                }
            }

            webView.addJavascriptInterface(commentsJSExecutor!!, JS_INTERFACE_NAME)
        }

        webViewContainer?.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { view, x, y, oldx, oldy ->
            if (view == null)
                return@OnScrollChangeListener

            // This is the scrollable range: the content height minus the viewport height.
            // Load-more never fires when the range is 100dp or less.
            val viewHeight = view.getChildAt(0).measuredHeight - view.measuredHeight
            val offset = 100.dpToPx()

            if (viewHeight <=  offset) {
                return@OnScrollChangeListener
            }

            // At a density of 3 the offset is 300 px, so with a range of 2000 the load event fires
            // on every scroll change where y is at least 1700.
            if (y >= viewHeight - offset) {
                //scrolled to bottom
                webView?.loadUrl(JS_SCROLL_LOAD_EVENT)
            }
        })
    }

    private fun reloadEvents() {
        webView?.loadUrl(JS_SET_LISTENER_ON_INPUT_FOCUS)
    }

    /**
     * The token and the night-mode parameters travel in the query part of the hash route, together
     * with the recording id.
     */
    private fun getRootUrl(recordId: Int): String =
            "${Pref.lastUsedApiModel?.webViewUrl}/views/comments/#/shell?" +
                "recordingId=$recordId&token=${Pref.token}&${nightModeString}"

    fun loadCommentsUrl(recordId: Int) {
        val rootUrl = getRootUrl(recordId)

        // the url carries the session token, so only the recording id is logged
        logd("CommentsWebView", "load comments for recording $recordId")

        // Resetting the flag here makes errors on the new page count as load failures.
        isPageLoaded = false
        webView?.loadUrl(rootUrl)
    }

    /**
     * Only keyboard transitions trigger work. Closed to open applies a stored position or asks the
     * page where the input is. Open to closed collapses the appbar without animation. Any other
     * call only updates screenHeight.
     */
    open fun onScreenResize(availableSpace: Int, keyboardVisible: Boolean) {
        logd("CommentsWebView", "isKeyboardOpen $isKeyboardOpen keyboardVisible $keyboardVisible")

        logd("CommentsWebView", "onScreenResize $availableSpace")

        val keyboardPrevOpened = isKeyboardOpen

        screenHeight = availableSpace
        isKeyboardOpen = keyboardVisible

        if (!keyboardPrevOpened && keyboardVisible) {
            if (delayedPointOfInput != null) {
                logd("CommentsWebView", "delayedPointOfInput not null")

                scrollWebViewToPosition(delayedPointOfInput!!)
                delayedPointOfInput = null
            } else {
                logd("CommentsWebView", "scroll from keyboard appear")
                webView?.loadUrl(JS_GET_INPUT_POSITION)
            }

        } else if (keyboardPrevOpened && !keyboardVisible) {
            logd("CommentsWebView", "keyboard close")
            appbar?.setExpanded(false, false)
        }
    }

    fun onInputFocusGain(elementBottom: Int, windowHeight: Int) {
        logd("CommentsWebView", "onInputFocusGain $elementBottom $windowHeight")

        webView?.also { webView ->
            val newLocation = (elementBottom * (webView.height.toDouble() / windowHeight.toDouble())).toInt()
            scrollWebViewToPosition(newLocation)
        }
    }

    fun onEmoticonPanelShowed(elementBottom: Int, windowHeight: Int) {
        logd("CommentsWebView", "onEmoticonPanelShowed $elementBottom $windowHeight")

        webView?.also { webView ->
            val newLocation = (elementBottom * (webView.height.toDouble() / windowHeight.toDouble())).toInt()
            scrollWebViewToPosition(newLocation)
        }
    }

    /**
     * Scrolls so the input's bottom edge meets the bottom of the area above the keyboard. That
     * area is screenHeight minus 70dp and the status bar. The offset of the WebView inside the
     * container is the container content height minus the WebView height. Example: screenHeight
     * 1200, toolbar 210 and status bar 60 leave 930 visible. Content 2500 and WebView 2000 give an
     * offset of 500. A pointOfInput of 1000 then scrolls to 570.
     */
    protected open fun scrollWebViewToPosition(pointOfInput: Int) {
        logd("CommentsWebView", "scrollWebViewToPosition $pointOfInput isKeyboardOpen $isKeyboardOpen")

        if (isKeyboardOpen) {
            appbar?.setExpanded(false, true)

            webViewContainer?.also { container ->
                val statusBarHeight = fragment?.rvInfo?.activity?.getStatusBarHeight() ?: 0
                val oldToolbarHeight = 70.dpToPx()
                val visibleWebViewHeight = screenHeight - (oldToolbarHeight + statusBarHeight)
                val scrollHeight = container.getChildAt(0).height
                val webViewHeight = webView?.height ?: 0
                val maxScrollHeight = scrollHeight - webViewHeight

                logd("CommentsWebView", "visibleWebViewHeight $visibleWebViewHeight " +
                        "startPoint $maxScrollHeight lastWebInputPosition $lastWebInputPosition pointOfInput $pointOfInput")

                lastWebInputPosition = pointOfInput
                container.smoothScrollTo(0, maxScrollHeight + pointOfInput - visibleWebViewHeight)
            }
        } else {
            // While the keyboard is closed the position is stored; onScreenResize applies it when
            // the keyboard opens.
            delayedPointOfInput = pointOfInput
        }
    }

    private val memberProfileUrlPart: String
        get() = "dashboard/member/"

    /**
     * The signed-in user's own id opens CurrentUserProfileFragment at once. Any other id is
     * fetched first, with progress shown around the request. The subscription is added to
     * rvInfo.subscriptions, and a failed fetch shows an alert instead of navigating. The !!
     * assertions throw when fragment or rvInfo is null.
     */
    fun openProfileScreen(userId: Int) {
        val user: UserResponse? = Pref.user
        val isCurrentUser: Boolean = user != null && userId == user.id

        if (isCurrentUser) {
            fragment?.rvInfo!!.activity.gotoFragment(CurrentUserProfileFragment.newInstance(fragment?.rvInfo),
                    0, true)
        } else {
            fragment?.showOrHideProgress(true)
            fragment?.rvInfo!!.subscriptions.add(BackendManager.getUser(userId).subscribe({ res: UserResponse ->
                fragment?.showOrHideProgress(false)
                fragment?.rvInfo!!.activity.gotoFragment(UserProfileFragment.newInstance(res, fragment?.rvInfo), 0, true)
            }, { t ->
                fragment?.showOrHideProgress(false)
                alert(R.string.fetch_user_error_message)
                t.printStackTrace()
            }))
        }
    }

    override fun release() {
        // The page interface is removed before the base release. After that, the executor and the
        // held views, fragment, picker and listener are dropped.
        webView?.removeJavascriptInterface(JS_INTERFACE_NAME)
        super.release()

        commentsJSExecutor?.release()
        commentsJSExecutor = null

        webViewContainer = null
        fragment = null
        progressBar = null
        photoPicker = null
        webViewListener = null
    }
}
