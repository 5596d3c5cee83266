/*
 * Names the recorder's steps, from loading through recording or practice to uploading.
 */
package com.ss.scenes.recorder.base

enum class RecordAction {
    back,
    load,
    completeLoading,
    record,
    practice,
    pause,
    resume,
    completeRecording,
    restart,
    preview,
    upload,
    completeUploading,
    inside,
    outside
}
