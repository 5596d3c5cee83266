/*
 * Base for the playlist player pager's pages: newInstance creates a page whose playlist lives in
 * its arguments and is read back lazily on first use. The current recording arrives through
 * updateRecording, which stores it and then calls the updateRecordingUI hook that subclasses
 * override.
 */
package com.ss.scenes.playlists.pager

import android.os.Bundle

import com.ss.common.backend.api.PlaylistResponse
import com.ss.common.backend.api.RecordingResponse
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.rv.widget._BaseRecyclerView

abstract class BasePlaylistPlayerTabFragment : BaseMainFragment() {

    companion object {
        const val ARG_PLAYLIST = "arg_player_playlist"

        /**
         * T needs a public no-argument constructor, because it is created by reflection; the
         * recycler info is set on the instance, while the playlist goes into the arguments bundle.
         */
        inline fun <reified T : BasePlaylistPlayerTabFragment> newInstance(playlist: PlaylistResponse,
                                                                            rvInfoInherited: _BaseRecyclerView.RVInfo? = null): T {
            return T::class.java.newInstance().apply {
                this.rvInfoInherited = rvInfoInherited
                arguments = Bundle(1).apply {
                    putSerializable(ARG_PLAYLIST, playlist)
                }
            } as T
        }
    }

    private var _playlist: PlaylistResponse? = null
    /**
     * The getter reads the arguments only while nothing is cached, and throws if there are no
     * arguments or no playlist in them; the setter replaces the cached value but leaves the
     * arguments unchanged.
     */
    var playlist: PlaylistResponse
        get() {
            if (_playlist == null) {
                _playlist = arguments!!.getSerializable(ARG_PLAYLIST) as PlaylistResponse?
            }
            return _playlist!!
        }
        set(value) {
            _playlist = value
        }

    var recording: RecordingResponse? = null

    fun updateRecording(recording: RecordingResponse?) {
        this.recording = recording
        updateRecordingUI()
    }

    open fun updateRecordingUI() {}

    open fun removeRecording(recording: RecordingResponse) {}

}
