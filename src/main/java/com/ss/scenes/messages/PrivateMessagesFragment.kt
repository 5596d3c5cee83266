/*
 * Shows private messages in a WebView driven by PrivateMessagesWebViewManager. The factories store
 * the target id as a string argument. initContents builds the manager with this fragment's views,
 * a photo picker that forwards to the hosting PhotoPickerActivity, and a listener for menu and
 * failure events, then configures and loads the root URL. Picked photos return through openImage,
 * and back presses go to the manager first. onDetach releases the manager.
 */
package com.ss.scenes.messages

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pawegio.kandroid.runDelayedOnUiThread
import com.ss.R
import com.ss.activities.base.PhotoPickerActivity
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.PhotoPicker
import com.ss.scenes.base.PhotoPickerFragment
import com.ss.scenes.base.WebViewListener
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.messages.web.PrivateMessagesWebViewManager

class PrivateMessagesFragment : BaseMainFragment(),
  PhotoPickerFragment {

  companion object {
    private const val ARG_USER_ID = "arg_user_id"

    /*** Use this method to get an instance of [PrivateMessagesFragment].*/
    fun newInstance(id: Int, rvInfoInherited: _BaseRecyclerView.RVInfo? = null) =
      PrivateMessagesFragment()
        .apply {
          this.rvInfoInherited = rvInfoInherited
          // The numeric id is stored as a string so both factories share one argument key. userId
          // reads either form back as the same string.
          arguments = Bundle(1).apply { putString(ARG_USER_ID, id.toString()) }
        }

    /*** Use this method to get an instance of [PrivateMessagesFragment].*/
    fun newInstance(conversationId: String, rvInfoInherited: _BaseRecyclerView.RVInfo? = null) =
      PrivateMessagesFragment()
        .apply {
          this.rvInfoInherited = rvInfoInherited
          arguments = Bundle(1).apply { putString(ARG_USER_ID, conversationId) }
        }
  }

  override fun getLayoutRes() = R.layout.fragment_private_messages

  override fun inflateToolbar(toolbarContainer: ViewGroup) = false

  private val userId by lazy {
    // Null when the fragment has no arguments or the key was never set.
    if (arguments?.containsKey(ARG_USER_ID) == true) arguments?.getString(ARG_USER_ID) else null
  }
  /**
   * These getters look the view up on every access and yield null before the view exists or after
   * it is destroyed.
   */
  val wvPrivateMessages get() = view?.findViewById<WebView>(R.id.wvPrivateMessages)
  val privateMessagesProgressBar get() = view?.findViewById<View>(R.id.privateMessagesProgressBar)
  val messagesRefreshContainer get() = view?.findViewById<SwipeRefreshLayout>(R.id.messagesRefreshContainer)
  private var webViewManager: PrivateMessagesWebViewManager? = null

  override fun initContents() {
    webViewManager = PrivateMessagesWebViewManager(
      webView = wvPrivateMessages,
      progressBar = privateMessagesProgressBar,
      fragment = this,
      photoPicker = object : PhotoPicker {
        override fun takeNewPhoto() {
          (activity as? PhotoPickerActivity)?.getPhoto(true)
        }

        override fun selectExistingPhoto() {
          (activity as? PhotoPickerActivity)?.getPhoto(false)
        }
      },
      webViewListener = object : WebViewListener {
        override fun openNavigationMenu() {
          rvInfo.mainActivity.openNavigationMenu()
        }

        override fun onLoadFailed() {
          this@PrivateMessagesFragment.onWebViewFailed()
        }
      },
      userId = userId
    )

    messagesRefreshContainer?.apply {
      setColorSchemeResources(R.color.ss_cyan)
      setOnRefreshListener {
        webViewManager?.onPullToRefresh()
        // The spinner is cleared after a fixed 1000 ms rather than when the reload actually
        // finishes.
        runDelayedOnUiThread(1000) { messagesRefreshContainer?.isRefreshing = false }
      }
    }

    webViewManager?.configureWebView()
    webViewManager?.loadRootUrl()
  }

  private fun onWebViewFailed() {
    // On failure the WebView is hidden and the progress bar is shown in its place.
    wvPrivateMessages?.visibility = View.GONE
    privateMessagesProgressBar?.visibility = View.VISIBLE
  }

  override fun openImage(data: Uri) {
    webViewManager?.onPhotoPicked(data)
  }

  override fun onBack(): Boolean {
    // False when the manager is absent or does not consume the press, leaving back handling to the
    // caller.
    return webViewManager?.onBack() == true
  }

  override fun onDetach() {
    // Clearing the manager makes later openImage, onBack or refresh calls no-ops.
    webViewManager?.release()
    webViewManager = null
    super.onDetach()
  }
}
