package com.ss.scenes.playlists

import androidx.core.widget.NestedScrollView
import com.ss.common.backend.api.RecordingResponse

/**
 * Steps through a playlist's recordings; listeners get the newly selected recording, or null after
 * a fetch, and whether the list came from the view model.
 */
interface PlaylistPlayerManager {
    val playlistRecordings: List<RecordingResponse>

    fun forcePageLoad()

    fun hasNextRecording(currentRecording: RecordingResponse): Boolean

    fun hasPrevRecording(currentRecording: RecordingResponse): Boolean

    fun shuffle()

    fun addRecordingChangeListener(listener: (newRecording: RecordingResponse?, isFromViewModel: Boolean) -> Unit)

    fun wireScrollListener(container: NestedScrollView)
}
