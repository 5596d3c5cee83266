/*
 * Hosts a WebView for recording comments and hands its work to RecordingCommentsWebViewManager.
 * initContents creates the manager with both views, a photo picker that forwards to the activity,
 * and a listener for menu and load-failure events, then configures the WebView before loading the
 * root URL. Picked photos return through openImage, back presses go to the manager, and onDetach
 * releases the manager.
 */
package com.ss.scenes.comments

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import com.ss.R
import com.ss.activities.base.PhotoPickerActivity
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.PhotoPicker
import com.ss.scenes.base.PhotoPickerFragment
import com.ss.scenes.base.WebViewListener
import com.ss.scenes.comments.web.RecordingCommentsWebViewManager

class RecordingCommentsFragment : BaseMainFragment(), PhotoPickerFragment {

	override fun getLayoutRes(): Int = R.layout.fragment_recording_comments

	/**
	 * Both views are looked up on every access and are null while the fragment has no view.
	 */
	val wvRecordingComments: WebView? get() = view?.findViewById<WebView>(R.id.wvRecordingComments)
	val recordingCommentsProgressBar: View? get() = view?.findViewById<View>(R.id.recordingCommentsProgressBar)

	private var webViewManager: RecordingCommentsWebViewManager? = null

	override fun inflateToolbar(toolbarContainer: ViewGroup): Boolean {
		return false
	}

	override fun initContents() {
		webViewManager = RecordingCommentsWebViewManager(wvRecordingComments, recordingCommentsProgressBar, this, object: PhotoPicker {
			// If the activity is not a PhotoPickerActivity, the safe cast yields null and no
			// picker opens.
			override fun selectExistingPhoto() {
				(activity as? PhotoPickerActivity)?.getPhoto(false)
			}

			override fun takeNewPhoto() {
				(activity as? PhotoPickerActivity)?.getPhoto(true)
			}
		}, object: WebViewListener {
			override fun openNavigationMenu() {
				rvInfo.mainActivity.openNavigationMenu()
			}

			override fun onLoadFailed() {
				onWebViewFailed()
			}
		})

		webViewManager?.configureWebView()
		webViewManager?.loadRootUrl()
	}

	/**
	 * On failure the WebView is hidden and the progress bar is shown in its place.
	 */
	private fun onWebViewFailed() {
		wvRecordingComments?.visibility = View.GONE
		recordingCommentsProgressBar?.visibility = View.VISIBLE
	}

	override fun openImage(data: Uri) {
		webViewManager?.onPhotoPicked(data)
	}

	override fun onBack(): Boolean {
		// The comparison with true turns a null manager into false.
		return webViewManager?.onBack() == true
	}

	override fun onDetach() {
		// The manager is released before the reference is cleared so that it can free its
		// resources first.
		webViewManager?.release()
		webViewManager = null
		super.onDetach()
	}
}
