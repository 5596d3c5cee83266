/*
 * Declares a base type for one recording status: each subclass supplies its RecordStatus and
 * overrides only the action hooks it handles, because every hook does nothing by default.
 */
package com.ss.scenes.recorder.manager

import com.ss.scenes.recorder.base.RecordAction
import com.ss.scenes.recorder.base.RecordStatus

@Deprecated("")
abstract class _Status {

    protected abstract val status: RecordStatus

    protected open fun pause() {

    }

    protected open fun resume() {

    }

    protected open fun back() {

    }

    protected open fun record() {

    }

    protected open fun pratice() {

    }

    protected open fun preview() {

    }

    protected open fun load() {

    }

    protected open fun upload() {

    }

    protected open fun completeLoading() {

    }

    protected open fun completeUploading() {

    }

    protected open fun completeRecording() {

    }

    protected open fun restart() {

    }

    protected open fun outside() {

    }

    protected open fun inside() {

    }

    /**
     * Receives the status being left and the action that caused the change.
     */
    @Deprecated("")
    open fun onEnter(prevStatus: RecordStatus, action: RecordAction) {

    }
}
