/*
 * Feeds the two playlist player tabs, playlist and comments, to a ViewPager. Each tab fragment is
 * created lazily on its first use and then reused. Calls from the host, such as page selection,
 * recording refreshes, removals, keyboard changes and picked photos, are passed on to the tab
 * fragments. The adapter's own playlist and selectedRecording are pushed into each page it
 * updates.
 */
package com.ss.scenes.playlists.pager

import android.net.Uri

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.mcxiaoke.koi.log.logd
import com.ss.R
import com.ss.common.backend.api.PlaylistResponse
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.extensions.getStringFromApp
import com.ss.scenes.base.KeyboardListenerFragment
import com.ss.scenes.base.PhotoPickerFragment
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.playlists.PlaylistPlayerManager

@Suppress("Unchecked_cast")
class PlaylistPlayerPagerAdapter(fm: FragmentManager,
                                 private var playlist: PlaylistResponse,
                                 val rvInfo: _BaseRecyclerView.RVInfo)
    : FragmentStatePagerAdapter(fm) {

    /**
     * Holds the recording last given to refreshData; pageSelected and refreshData pass it to the
     * pages.
     */
    var selectedRecording: RecordingResponse? = null

    /**
     * Lets refreshData with fullRefresh set to false update only the page that pageSelected
     * recorded last.
     */
    private var lastSelectedPosition = 0

    /**
     * The map's insertion order fixes the tab positions, so PLAYLIST is position 0 and COMMENTS is
     * position 1. Each lazy builds its fragment only when its value is first read.
     */
    private val tabFragmentsList: MutableMap<PlaylistPlayerTab, Lazy<BasePlaylistPlayerTabFragment>> = mutableMapOf(
            Pair(PlaylistPlayerTab.PLAYLIST, lazy {
                logd("PlaylistPlayerPagerAdapter", "init playlistTabFragment")
                BasePlaylistPlayerTabFragment.newInstance<PlaylistPlayerTabPlaylistFragment>(playlist, rvInfo)
            }),
            Pair(PlaylistPlayerTab.COMMENTS, lazy {
                logd("PlaylistPlayerPagerAdapter", "init commentsTabFragment")
                BasePlaylistPlayerTabFragment.newInstance<PlaylistPlayerTabCommentsFragment>(playlist, rvInfo)
            })
    )

    /**
     * Position 1 takes the second key, COMMENTS, and creates its fragment on the first call. A
     * position at or past the tab count throws; a negative position fails in the list lookup.
     */
    override fun getItem(position: Int): BasePlaylistPlayerTabFragment {
        if (position >= tabFragmentsList.size) {
            throw IllegalArgumentException()
        } else {
            return tabFragmentsList[tabFragmentsList.keys.toList()[position]]!!.value.apply {
                this.playlist = playlist
            }
        }
    }

    /**
     * Only fragments that have already been created are compared, so these checks never create a
     * tab. An element that matches none of them gives -1.
     */
    override fun getItemPosition(element: Any): Int {
        return tabFragmentsList.toList().indexOfFirst { it.second.isInitialized() && it.second.value == element }
    }

    override fun getCount() = tabFragmentsList.size

    override fun getPageTitle(position: Int): String {
        if (position >= tabFragmentsList.size) {
            throw IllegalArgumentException()
        } else {
            return tabFragmentsList.keys.toList()[position].stringValue
        }
    }

    /**
     * Brings the newly shown page up to date with the adapter's playlist and selected recording,
     * then remembers its position for later partial refreshes.
     */
    fun pageSelected(position: Int) {
        getItem(position).apply {
            playlist = this@PlaylistPlayerPagerAdapter.playlist
            updateRecording(selectedRecording)
        }
        lastSelectedPosition = position
    }

    /**
     * A full refresh reads every lazy's value and so creates any tab that does not exist yet. A
     * partial refresh touches only the last selected page, which is position 0 until pageSelected
     * is called.
     */
    fun refreshData(recording: RecordingResponse, fullRefresh: Boolean = true) {
        selectedRecording = recording

        if (fullRefresh) {
            tabFragmentsList.forEach {
                it.value.value.apply {
                    playlist = this@PlaylistPlayerPagerAdapter.playlist
                    updateRecording(selectedRecording)
                }
            }
        } else {
            getItem(lastSelectedPosition).apply {
                playlist = this@PlaylistPlayerPagerAdapter.playlist
                updateRecording(selectedRecording)
            }
        }
    }

    /**
     * Reading each lazy's value here creates any tab not yet built before it is asked to drop the
     * recording.
     */
    fun removeItem(recording: RecordingResponse) = tabFragmentsList.forEach { (_, lazy) -> lazy.value.removeRecording(recording) }

    fun onKeyboardEvent(keyboardVisible: Boolean, availableSpace: Int) {
        // Only tabs that implement the listener interface receive the event, but reading each
        // value still creates every tab.
        tabFragmentsList.forEach { (_, lazy) -> (lazy.value as? KeyboardListenerFragment)?.onKeyboardStateChange(keyboardVisible, availableSpace) }
    }

    fun onPhotoPicked(data: Uri) {
        tabFragmentsList.forEach { (_, lazy) -> (lazy.value as? PhotoPickerFragment)?.openImage(data) }
    }

    /**
     * Creates the playlist tab if needed; gives null if that tab is not a
     * PlaylistPlayerTabPlaylistFragment.
     */
    fun getPlaylistManager(): PlaylistPlayerManager? = (tabFragmentsList[PlaylistPlayerTab.PLAYLIST]?.value as? PlaylistPlayerTabPlaylistFragment)?.providePlayerManager()

    enum class PlaylistPlayerTab(val titleRes: Int) {

        PLAYLIST(R.string.playlist),
        COMMENTS(R.string.comments);

        // Resolved through getStringFromApp on every read, not cached.
        val stringValue: String
            get() = getStringFromApp(titleRes)
    }

}
