package com.ss.scenes.recorder.manager.thread

/**
 * Base class for threads with this 'isRunning' parameter.
 */
open class RunningThread : Thread() {
    /** Indicates whether the thread is running.  */
    @Volatile
    var isRunning = false

    /** Call this method to stop the thread.  */
    open fun stopRunning() {
        // This only clears the flag. A subclass loop must poll isRunning to stop.
        isRunning = false
    }
}
