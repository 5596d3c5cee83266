/*
 * Shows the message board in a WebView for one thread, for one category, or in thread-creation or
 * thread-editing mode. The companion factories put the thread id, category id and flags into the
 * fragment arguments. initContents reads those arguments through lazy properties and builds a
 * MessageBoardWebViewManager with a photo picker and a failure listener, then configures it and
 * loads the board URL. Picked images, back presses and detach are all passed on to that manager,
 * and it is released and set to null in onDetach.
 */
package com.ss.scenes.messageboard

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import com.ss.R
import com.ss.activities.base.PhotoPickerActivity
import com.ss.activities.main.MainActivity
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.PhotoPicker
import com.ss.scenes.base.PhotoPickerFragment
import com.ss.scenes.base.WebViewListener
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.messageboard.web.MessageBoardWebViewManager

class MessageBoardsFragment : BaseMainFragment(), PhotoPickerFragment {

    companion object {
        private const val ARG_CATEGORY_ID = "arg_category_id"
        private const val ARG_TO_CREATE_THREAD = "arg_to_create_thread"
        private const val ARG_TO_EDIT_THREAD = "arg_to_edit_thread"
        private const val ARG_THREAD_ID = "arg_thread_id"

        /**
         * When threadId is null, no arguments are set, so threadId and categoryId both resolve to
         * null later. For example, newThreadInstance(42) stores only ARG_THREAD_ID=42.
         */
        fun newThreadInstance(threadId: Int?, rvInfoInherited: _BaseRecyclerView.RVInfo? = null): MessageBoardsFragment {
            val messageBoardsFragment = MessageBoardsFragment()
            messageBoardsFragment.rvInfoInherited = rvInfoInherited
            threadId?.let { nonNullThreadId ->
                val args = Bundle(1)
                args.putInt(ARG_THREAD_ID, nonNullThreadId)
                messageBoardsFragment.arguments = args
            }
            return messageBoardsFragment
        }

        /**
         * Sets the edit flag to true and gives no category id, so initContents passes
         * isToEditThread=true and categoryId=null to the manager.
         */
        fun newEditThreadInstance(threadId: Int, rvInfoInherited: _BaseRecyclerView.RVInfo): MessageBoardsFragment {
            val messageBoardsFragment = MessageBoardsFragment()
            messageBoardsFragment.rvInfoInherited = rvInfoInherited
            val args = Bundle(2)
            args.putInt(ARG_THREAD_ID, threadId)
            args.putBoolean(ARG_TO_EDIT_THREAD, true)
            messageBoardsFragment.arguments = args
            return messageBoardsFragment
        }

        /**
         * toCreateThread is always written, even when it is false, so isToCreateThread reads as
         * non-null for category instances.
         */
        fun newCategoryInstance(categoryId: Int, toCreateThread: Boolean = false, rvInfoInherited: _BaseRecyclerView.RVInfo): MessageBoardsFragment {
            val messageBoardsFragment = MessageBoardsFragment()
            messageBoardsFragment.rvInfoInherited = rvInfoInherited
            val args = Bundle(2)
            args.putInt(ARG_CATEGORY_ID, categoryId)
            args.putBoolean(ARG_TO_CREATE_THREAD, toCreateThread)
            messageBoardsFragment.arguments = args
            return messageBoardsFragment
        }
    }

    /**
     * Checks containsKey first because getInt returns 0 for a missing key, which would look like a
     * real id. The value is read once, on first access, from whatever arguments are set at that
     * moment.
     */
    private val threadId: Int? by lazy {
        if (arguments?.containsKey(ARG_THREAD_ID) == true) {
            arguments?.getInt(ARG_THREAD_ID)
        } else {
            null
        }
    }

    private val categoryId: Int? by lazy {
        if (arguments?.containsKey(ARG_CATEGORY_ID) == true) {
            arguments?.getInt(ARG_CATEGORY_ID)
        } else {
            null
        }
    }

    private val isToCreateThread: Boolean? by lazy {
        if (arguments?.containsKey(ARG_TO_CREATE_THREAD) == true) {
            arguments?.getBoolean(ARG_TO_CREATE_THREAD)
        } else {
            null
        }
    }

    private val isToEditThread: Boolean? by lazy {
        if (arguments?.containsKey(ARG_TO_EDIT_THREAD) == true) {
            arguments?.getBoolean(ARG_TO_EDIT_THREAD)
        } else {
            null
        }
    }

    private var webViewManager: MessageBoardWebViewManager? = null

    override fun getLayoutRes(): Int {
        return R.layout.fragment_message_boards
    }

    /**
     * Looked up from the current view on every access, so it is null before the view exists or
     * after it is gone.
     */
    val wvMessageBoard: WebView?
        get() = view?.findViewById(R.id.wvMessageBoard)

    val messageBoardProgressBar: ProgressBar?
        get() = view?.findViewById(R.id.messageBoardProgressBar)


    override fun initContents() {
        val wvMessageBoard = wvMessageBoard
        val messageBoardProgressBar = messageBoardProgressBar
        val threadId = threadId
        val categoryId = categoryId
        // A flag missing from the arguments counts as false; thread and category instances never
        // set the edit flag.
        val isToCreateThread = isToCreateThread ?: false
        val isToEditThread = isToEditThread ?: false

        val photoPicker = object : PhotoPicker {

            override fun selectExistingPhoto() {
                (activity as? PhotoPickerActivity)?.getPhoto(false)
            }

            override fun takeNewPhoto() {
                (activity as? PhotoPickerActivity)?.getPhoto(true)
            }

        }

        val webViewListener = object : WebViewListener {

            override fun openNavigationMenu() {
                rvInfo.mainActivity.openNavigationMenu()
            }

            override fun onLoadFailed() {
                onWebViewFailed()
            }

        }

        webViewManager = MessageBoardWebViewManager(
                wvMessageBoard,
                messageBoardProgressBar,
                this,
                photoPicker,
                webViewListener,
                threadId,
                categoryId,
                isToCreateThread,
                isToEditThread
        )
        webViewManager?.configureWebView()

        webViewManager?.loadMessageBoardUrl()
    }

    override fun inflateToolbar(toolbarContainer: ViewGroup): Boolean {
        return false
    }

    /**
     * When the page fails to load, the WebView is hidden and the progress bar is shown in its
     * place.
     */
    private fun onWebViewFailed() {
        wvMessageBoard?.visibility = View.GONE
        messageBoardProgressBar?.visibility = View.VISIBLE
    }

    /**
     * Receives the picked image Uri and forwards it to the manager; after onDetach the manager is
     * null and the Uri is dropped.
     */
    override fun openImage(data: Uri) {
        webViewManager?.onPhotoPicked(data)
    }

    /**
     * Returns false when there is no manager, so the back press is left to the caller.
     */
    override fun onBack(): Boolean = webViewManager?.onBack() ?: false

    /**
     * The manager is released and cleared before super.onDetach, so later callbacks such as
     * openImage or onBack reach a null manager.
     */
    override fun onDetach() {
        webViewManager?.release()
        webViewManager = null
        super.onDetach()
    }

}
