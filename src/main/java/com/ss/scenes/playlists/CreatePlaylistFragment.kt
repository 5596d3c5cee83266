/*
 * Screen for building a new playlist, which only premium users can open: it optionally starts with
 * one passed-in recording, validates the entered title and sends the playlist to the backend. A
 * recycler view in local-items mode holds the picked recordings, and refreshRecordingsUI rebuilds
 * it and the count title whenever that list changes. Saving goes through the overridable
 * onPostAction, which by default builds PlaylistData with preparePlaylistData and calls
 * createPlaylist. Progress shows while a request runs, and the result is either a success dialog
 * or an alert; the dialog's callback forces a back press to leave the screen.
 */
package com.ss.scenes.playlists

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.App
import com.ss.R
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.addRecordingsToPlaylist
import com.ss.common.backend.createPlaylist
import com.ss.common.backend.api.PlaylistData
import com.ss.common.backend.api.PlaylistResponse
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.getStringFromApp
import com.ss.common.layout.DetailsSwitchView
import com.ss.common.utils.SuggestionsSearchManager
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.rv.widget.PlaylistRecordingsRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.payment.dialog.PaymentDialogsManager
import com.ss.scenes.playlists.dialog.PlaylistDialogManager

open class CreatePlaylistFragment: BaseMainFragment() {
    override fun getLayoutRes() = R.layout.fragment_create_playlist
    override fun getToolbarTitleRes() = R.string.create_new_playlist

    companion object {
        private val SEARCH_MIN_LENGTH = 3
        private val ARG_RECORDING = "arg_recording"

        /**
         * Shows the gold error dialog and returns null when the user is not premium, so callers
         * must handle null; Pref.user!! throws if no user is stored.
         */
        fun newInstance(): CreatePlaylistFragment? {
            if (!Pref.user!!.isPremium()) {
                PaymentDialogsManager.showNonGoldErrorDialog(PaymentDialogsManager.GoldErrorType.CREATE_PLAYLIST, App.activity.supportFragmentManager)
                return null
            }
            return CreatePlaylistFragment()
        }

        /**
         * Same premium gate; the recording is stored serialized in the fragment arguments, which
         * Android keeps across fragment recreation.
         */
        fun newInstance(recording: RecordingResponse): CreatePlaylistFragment? {
            if (!Pref.user!!.isPremium()) {
                PaymentDialogsManager.showNonGoldErrorDialog(PaymentDialogsManager.GoldErrorType.CREATE_PLAYLIST, App.activity.supportFragmentManager)
                return null
            }
            return CreatePlaylistFragment().apply {
                arguments = Bundle(1).apply {
                    putSerializable(ARG_RECORDING, recording)
                }
            }
        }
    }

    /**
     * Null when the fragment came from the no-argument factory or the stored value is not a
     * RecordingResponse.
     */
    val initialRecording: RecordingResponse? by lazy { arguments?.getSerializable(ARG_RECORDING) as? RecordingResponse }

    /**
     * Configured with the shared search delay and a minimum length of 3; the query text it sends
     * is built by this fragment's overridable prepareSearchQuery.
     */
    protected val recordingsSearchManager = object : SuggestionsSearchManager(Constants.SEARCH_DELAY, SEARCH_MIN_LENGTH) {
        override fun prepareSearchQuery(query: String) = this@CreatePlaylistFragment.prepareSearchQuery(query)
    }

    /**
     * Each getter looks the view up on every access and yields null before the view is created or
     * after it is destroyed, so callers use safe calls.
     */
    val createPlaylistSaveButton: View?  get() = view?.findViewById(R.id.createPlaylistSaveButton)
    val createPlaylistRecordingsRv: PlaylistRecordingsRecyclerView?   get() = view?.findViewById(R.id.createPlaylistRecordingsRv)
    val createPlaylistRecordingsTitle: TextView? get() = view?.findViewById(R.id.createPlaylistRecordingsTitle)
    val createPlaylistTitle: EditText? get() = view?.findViewById(R.id.createPlaylistTitle)
    val createPlaylistDescription: EditText? get() = view?.findViewById(R.id.createPlaylistDescription)
    val createPlaylistPrivateToggle: DetailsSwitchView? get() = view?.findViewById(R.id.createPlaylistPrivateToggle)

    override fun initContents() {
        initUI()
    }

    open fun initUI() {
        if (initialRecording != null) {
            refreshRecordingsUI(listOf(initialRecording!!))
        } else {
            refreshRecordingsUI(listOf())
        }
        createPlaylistSaveButton?.onClick {
            hideKeyboard()
            onPostAction()
        }
    }

    /**
     * Copies the list's current local items and appends the item only if no equal recording is
     * already there; a duplicate leaves the list and UI untouched.
     */
    private fun addNewRecording(item: RecordingResponse) {
        val items: MutableList<RecordingResponse> = createPlaylistRecordingsRv?.localItems?.toMutableList() ?: mutableListOf()
        if (!items.contains(item)) {
            items.add(item)
            refreshRecordingsUI(items)
        }
    }

    /**
     * Every call reapplies all list flags and restarts the list with rvInfo, so the whole list is
     * rebuilt rather than patched. The title is set at once from the given size and updated again
     * when the list reports its fetched count.
     */
    private fun refreshRecordingsUI(recordings: List<RecordingResponse>) {
        createPlaylistRecordingsRv?.apply {
            isLocalItemsMode = true
            hasExtendedUI = true
            isPickerMode = true
            isOwner = true
            hasThreeDotsButton = false
            localItems = recordings
            onItemsFetchListener = object : _BaseRecyclerView.ItemsFetchListener {
                override fun onFetch(itemsCount: Int, fullyLoaded: Boolean) {
                    refreshTitle(itemsCount)
                }
            }
            initRecyclerView(Constants.VERT)
            start(this@CreatePlaylistFragment.rvInfo)
        }
        refreshTitle(recordings.size)
    }

    protected fun refreshTitle(count: Int) {
        createPlaylistRecordingsTitle?.apply {
            // For example, a count of 2 gives the recordings_count string formatted with 2, while
            // 0 falls back to the plain recordings label.
            text = if (count > 0) {
                App.context.getString(R.string.recordings_count, count)
            } else {
                getStringFromApp(R.string.recordings)
            }
        }
    }

    override fun getToolbarColor() = R.color.ss_blue_really_dark

    protected open fun prepareSearchQuery(searchText: String): String {
        // Escape the text so it stays a single JSON string value
        val escapedText = searchText.replace("\\", "\\\\").replace("\"", "\\\"")
        // For example, the input a"b yields {"song.title":"a\"b"}.
        return """{"song.title":"$escapedText"}"""
    }

    protected open fun onPostAction() {
        tryToCreatePlaylist()
    }

    /**
     * Old errors are cleared first so a corrected field does not keep a stale error. A missing or
     * blank title marks and focuses the title field and returns null. Local items and fetched
     * items are passed to PlaylistData separately.
     */
    protected fun preparePlaylistData(): PlaylistData? {
        val title = createPlaylistTitle?.text?.toString()
        val description = createPlaylistDescription?.text?.toString()
        val localRecordings = createPlaylistRecordingsRv?.localItems ?: listOf()
        val globalRecordings = createPlaylistRecordingsRv?.items?.filterIsInstance<RecordingResponse>() ?: listOf()
        createPlaylistTitle?.error = null
        createPlaylistDescription?.error = null
        if (title.isNullOrBlank()) {
            createPlaylistTitle?.apply {
                error = getString(R.string.error_field_required)
                requestFocus()
            }
            return null
        }
        // A missing view or an unchecked toggle both give false.
        val privateToggle = createPlaylistPrivateToggle?.isChecked == true
        return PlaylistData(title!!, description, privateToggle, localRecordings, globalRecordings)
    }

    private fun tryToCreatePlaylist() {
        // Returns without a request when validation fails; the field error is then the only
        // feedback.
        val playlistData = preparePlaylistData() ?: return
        showOrHideProgress(true)
        // The subscription is kept in subscriptions; on success the created model goes to the
        // dialog, and on failure progress is hidden and the error message is alerted.
        subscriptions.add(BackendManager.createPlaylist(playlistData.title, playlistData.description, playlistData.privateToggle, playlistData.recordings).subscribe({
            showOrHideProgress(false)
            showSuccessPopup(it.model)
        }, {
            showOrHideProgress(false)
            it.printStackTrace()
            alert(it.localizedMessage)
        }))
    }

    /**
     * With no recordings it shows the dialog without any request; otherwise it adds them by
     * playlist id first. The dialog gets no playlist here, so its title argument is null.
     */
    protected fun addRecordingsToPlaylist(playlist: PlaylistResponse, playlistData: PlaylistData) {
        val recordings = playlistData.recordings
        if (recordings.isEmpty()) {
            showSuccessPopup()
        } else {
            showOrHideProgress(true)
            subscriptions.add(BackendManager.addRecordingsToPlaylist(playlist.id, recordings).subscribe({
                showOrHideProgress(false)
                showSuccessPopup()
            }, {
                showOrHideProgress(false)
                it.printStackTrace()
                alert(it.localizedMessage)
            }))
        }
    }

    private fun showSuccessPopup(playlist: PlaylistResponse? = null) {
        // Passes the playlist title, or null when none is given; the callback forces a back press
        // to close this screen.
        PlaylistDialogManager.showPlaylistCreatedDialog(playlist?.title, childFragmentManager) {
            rvInfo.activity.forceBackPressed()
        }
    }
}
