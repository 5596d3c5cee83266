/*
 * Contract for merging recordings: run a command, then report success or failure.
 */
package com.ss.scenes.recorder.manager.merge

interface RecordingMerger {
    fun mergeFiles(cmd: Array<String>, callback: (Boolean) -> Unit)
}
