/*
 * Comments tab of the playlist player. It hosts a WebView that PlaylistCommentsWebViewManager
 * drives for the current recording. The manager is built in initContents and released in onDetach.
 * In between, recording updates, keyboard resizes and picked photos are sent to it. Visibility of
 * the web view, the progress view and the no-comments view is switched depending on whether the
 * recording allows comments and whether loading has failed.
 */
package com.ss.scenes.playlists.pager

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.core.widget.NestedScrollView

import com.google.android.material.appbar.AppBarLayout
import com.ss.R
import com.ss.activities.base.PhotoPickerActivity
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.KeyboardListenerFragment
import com.ss.scenes.base.PhotoPicker
import com.ss.scenes.base.PhotoPickerFragment
import com.ss.scenes.base.WebViewListener
import com.ss.scenes.playlists.PlaylistCommentsWebViewManager

class PlaylistPlayerTabCommentsFragment : BasePlaylistPlayerTabFragment(), KeyboardListenerFragment, PhotoPickerFragment {

    override fun getLayoutRes(): Int = R.layout.fragment_playlist_player_tab_comments

    /**
     * Id of the recording whose comments were last requested, so the same recording is not loaded
     * twice.
     */
    private var oldRecordingId: Int? = null

    private var webViewManager: PlaylistCommentsWebViewManager? = null

    /**
     * Set by the load-failure callback; none of the code here sets it back to false.
     */
    private var isWebViewFailedToLoad: Boolean = false

    val playlistCommentsWebView: WebView?
        get() = view?.findViewById<WebView>(R.id.playlistCommentsWebView)

    val playlistCommentsProgress: View?
        get() = view?.findViewById<View>(R.id.playlistCommentsProgress)

    val playlistNoCommentsView: View?
        get() = view?.findViewById<View>(R.id.playlistNoCommentsView)

    override fun initContents() {
        initCommentsSection()
    }

    private fun initCommentsSection() {
        // The activity's foreground fragment must be a BaseMainFragment, otherwise this cast
        // throws. Its scroll container and app bar are given to the manager.
        val mainActivity = rvInfo.activity.foregroundFragment() as BaseMainFragment
        val nsv = mainActivity.view?.findViewById<NestedScrollView>(R.id.playerContentContainer)
        val appbar = mainActivity.view?.findViewById<AppBarLayout>(R.id.appbar)
        // The photo picker callbacks send camera and gallery requests to the hosting activity. The
        // failure listener hides the web view and leaves the progress view showing.
        webViewManager = PlaylistCommentsWebViewManager(playlistCommentsWebView, nsv, playlistCommentsProgress, appbar, this,
                object : PhotoPicker {
                    override fun selectExistingPhoto() = openPhotoPicker(false)

                    override fun takeNewPhoto() = openPhotoPicker(true)
                },
                object : WebViewListener {
                    override fun onLoadFailed() {
                        isWebViewFailedToLoad = true
                        playlistCommentsWebView?.visibility = View.GONE
                        playlistCommentsProgress?.visibility = View.VISIBLE
                    }
                }).apply {
            configureWebView()
            // Loads comments at once if a recording arrived before the view was built, and stores
            // its id so that updateRecordingUI does not load it again.
            recording?.let {
                loadCommentsUrl(it.id)
                oldRecordingId = it.id
            }

            val decorView = activity?.findViewById<ViewGroup>(android.R.id.content)
            // Gives 0 when there is no activity or the content view has not been measured yet.
            val fullScreenHeight = decorView?.height ?: 0

            onScreenResize(fullScreenHeight, false)
        }
    }

    /**
     * Clearing the reference makes every later call through webViewManager do nothing.
     */
    override fun onDetach() {
        webViewManager?.release()
        webViewManager = null
        super.onDetach()
    }

    override fun updateRecordingUI() {
        loadCommentsSectionForRecording()
    }

    /**
     * There are three states. If comments are not allowed, only the no-comments view shows. If
     * loading has failed, only the progress view shows. Otherwise the web view shows, and it
     * reloads only when the recording changes.
     */
    private fun loadCommentsSectionForRecording() {
        if (recording?.allow_comments == true) {
            if (isWebViewFailedToLoad) {
                playlistCommentsWebView?.visibility = View.GONE
                playlistCommentsProgress?.visibility = View.VISIBLE
            } else {
                playlistCommentsWebView?.visibility = View.VISIBLE
                playlistCommentsProgress?.visibility = View.GONE
                playlistNoCommentsView?.visibility = View.GONE
                recording?.let {
                    // Example: with oldRecordingId 5, a new recording with id 5 only changes
                    // visibility, while id 7 shows the progress view, loads the comments for 7 and
                    // stores 7.
                    if (it.id != oldRecordingId) {
                        playlistCommentsProgress?.visibility = View.VISIBLE
                        webViewManager?.loadCommentsUrl(it.id)
                        oldRecordingId = it.id
                    }
                }
            }
        } else {
            playlistCommentsWebView?.visibility = View.GONE
            playlistCommentsProgress?.visibility = View.GONE
            playlistNoCommentsView?.visibility = View.VISIBLE
        }
    }

    /**
     * Does nothing when the hosting activity is not a PhotoPickerActivity.
     */
    private fun openPhotoPicker(isTakePhoto: Boolean) {
        (activity as? PhotoPickerActivity)?.getPhoto(isTakePhoto)
    }

    /**
     * Passes the space left by the keyboard to the manager so it can resize the comments view.
     */
    override fun onKeyboardStateChange(keyboardVisible: Boolean, availableSpace: Int) {
        webViewManager?.onScreenResize(availableSpace, keyboardVisible)
    }

    override fun openImage(data: Uri) {
        webViewManager?.onPhotoPicked(data)
    }

    private fun updateCommentsSection() {
        playlistCommentsWebView?.showOrHide(recording?.allow_comments ?: false)
    }
}
