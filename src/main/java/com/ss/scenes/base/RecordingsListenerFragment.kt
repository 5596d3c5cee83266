/*
 * A callback invoked after a recording is deleted.
 */
package com.ss.scenes.base

interface RecordingsListenerFragment {
    fun onRecordingDeleted()
}
