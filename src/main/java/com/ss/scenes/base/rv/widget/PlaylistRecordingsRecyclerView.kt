/*
 * Loads a playlist's recordings into the inherited recordings list, either once from locally
 * supplied items or through the backend for the playlist in itemId. The view model comes from the
 * given fragment, so it is shared by views in that fragment.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.ss.common.backend.BackendManager
import com.ss.common.backend.getPlaylistItems
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.PlaylistRecordingsViewModel

open class PlaylistRecordingsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecordingsRecyclerView(context, attrs, defStyleAttr) {
    var isPlayerMode = false
    var isOwner = false

    override fun reqFunc() {
        // Once fullyLoaded is true, every later call returns without doing any work.
        if (!fullyLoaded) {
            if (isLocalItemsMode) {
                // The flag is set before localItems is read, so null local items still count as
                // fully loaded and are never retried.
                fullyLoaded = true
                val items = localItems ?: return
                adapter?.addItems(items)
                return
            }

            // Without a playlist id nothing is requested, and fullyLoaded stays false so a later
            // call can try again.
            val playlistId = itemId ?: return
            // The second lambda passes the backend response through unchanged.
            defaultReqFunc({
                               BackendManager.getPlaylistItems(playlistId, page, sorters = sorters, query = query, userId = userId)
                           }, { data ->
                data
            })
        }
    }

    override fun compareItems(first: RecordingResponse, second: RecordingResponse): Boolean {
        return first.compareWith(second)
    }

    override fun provideViewModel(fragment: Fragment?): BaseViewModel<RecordingResponse>? {
        if (fragment != null) {
            // The view model is scoped to the fragment, so every call with the same fragment gets
            // the same instance.
            return ViewModelProviders.of(fragment).get(PlaylistRecordingsViewModel::class.java)
        }
        return null
    }
}
