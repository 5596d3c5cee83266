/*
 * Shows a playlist's recordings in a vertical recycler view set up in player mode, and lets the
 * player read and drive that list through a PlaylistPlayerManager object. initContents sets the
 * playlist, its owner, the current recording and both listeners on the list, then starts it. Page
 * fetches and row picks both go through one recordingChangeListener that the player sets. The
 * manager answers previous and next questions from the loaded items, and treats a list that is not
 * fully loaded as having a next recording.
 */
package com.ss.scenes.playlists.pager

import androidx.core.widget.NestedScrollView
import com.ss.R
import com.ss.common.Constants
import com.ss.common.backend.api.RecordingResponse
import com.ss.scenes.base.rv.widget.PlaylistRecordingsRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.playlists.PlaylistPlayerManager
import java.lang.ref.WeakReference

class PlaylistPlayerTabPlaylistFragment : BasePlaylistPlayerTabFragment() {
    /**
     * Holds one listener only, since each addRecordingChangeListener call replaces the last. A
     * null recording means a page was fetched, not that a row was picked.
     */
    private var recordingChangeListener: ((RecordingResponse?, Boolean) -> Unit)? = null
    private var scrollContainer: WeakReference<NestedScrollView>? = null

    /**
     * The view is looked up on every access, so this is null before the fragment's view exists or
     * after it is gone, and each use goes through a safe call.
     */
    val rvPlaylistRecordings: PlaylistRecordingsRecyclerView? get() = view?.findViewById(R.id.rvPlaylistRecordings)
    val playerRecordingsContainer: NestedScrollView? get() = view?.findViewById(R.id.playerRecordingsContainer)

    override fun getLayoutRes() = R.layout.fragment_playlist_player_tab_playlist

    override fun initContents() {
        initUI()
    }

    private fun initUI() {
        rvPlaylistRecordings?.apply {
            wireScrollListener(playerRecordingsContainer)
            // True while the items come from the view model; only the first fetch reports it
            var isFromVM = viewModel?.itemsList != null
            isPlayerMode = true
            itemId = playlist.id
            userId = playlist.user_id?.toInt() ?: 0
            selectedItem = recording
            onItemsFetchListener = object : _BaseRecyclerView.ItemsFetchListener {
                override fun onFetch(itemsCount: Int, fullyLoaded: Boolean) {
                    // For example, when the view model already holds items, the first fetch
                    // reports (null, true) and every later fetch reports (null, false).
                    recordingChangeListener?.invoke(null, isFromVM)
                    isFromVM = false
                }
            }
            onItemsInteractionListener = object : _BaseRecyclerView.ItemsInteractionListener<RecordingResponse> {
                override fun onItemSelected(item: RecordingResponse) {
                    recordingChangeListener?.invoke(item, false)
                }
            }
            initRecyclerView(Constants.VERT)
            start(this@PlaylistPlayerTabPlaylistFragment.rvInfo, hasFixedSize = false)
        }
    }

    override fun onDestroy() {
        // Clearing the listener here keeps late fetch or selection callbacks from reaching the
        // player after the fragment is destroyed.
        recordingChangeListener = null
        super.onDestroy()
    }

    override fun updateRecordingUI() {
        val recording = recording ?: return
        // Marks the new selection without reporting it back as a new pick.
        rvPlaylistRecordings?.selectNewItem(recording, needEvent = false)
    }

    override fun removeRecording(recording: RecordingResponse) {
        // The player holds a fresh copy from the server (its counts may differ), so the row is
        // found by its place in the playlist.
        val rv = rvPlaylistRecordings ?: return
        // Only the first row with a matching pivot_id is removed, and nothing happens when no row
        // matches.
        rv.items.filterIsInstance<RecordingResponse>().firstOrNull { it.pivot_id == recording.pivot_id }?.let { rv.removeItem(it) }
    }

    fun providePlayerManager() = object : PlaylistPlayerManager {
        override fun wireScrollListener(container: NestedScrollView) {
            scrollContainer = WeakReference(container)
            rvPlaylistRecordings?.wireScrollListener(container)
        }

        override val playlistRecordings: List<RecordingResponse> get() {
            return rvPlaylistRecordings?.let {
                // This return exits the playlistRecordings getter directly. The view model list wins over
                // adapter items, and an empty list comes back only when the recycler view is
                // absent.
                return it.viewModel?.itemsList ?: it.items.filterIsInstance<RecordingResponse>().toMutableList()
            } ?: emptyList()
        }

        override fun forcePageLoad() {
            rvPlaylistRecordings?.forcePageLoad()
        }

        override fun hasPrevRecording(currentRecording: RecordingResponse): Boolean {
            // indexOfFirst gives -1 when the recording is not in the list, so a missing recording
            // has no previous one.
            val index = playlistRecordings.indexOfFirst { it.compareWith(currentRecording) }
            return index > 0
        }

        override fun hasNextRecording(currentRecording: RecordingResponse): Boolean {
            val index = playlistRecordings.indexOfFirst { it.compareWith(currentRecording) }
            // For example, with 3 items and the current one at index 2, the first test fails and
            // the answer is true only while more pages can load. A missing recycler view also
            // gives true, because null falls back to false before it is negated.
            return if (index < playlistRecordings.size.dec() && index >= 0) true
            else !(rvPlaylistRecordings?.fullyLoaded ?: false)
        }

        override fun shuffle() {
            rvPlaylistRecordings?.shuffle()
        }

        override fun addRecordingChangeListener(listener: (RecordingResponse?, Boolean) -> Unit) {
            recordingChangeListener = listener
        }
    }
}
