package com.ss.scenes.recorder.manager.data

/** Start and end time stamps of one recorded fragment (between a resume and the next pause). */
class RecordFragmentTimestamps {
    /** Time stamp when the fragment started. */
    var startTimestamp: Long = 0

    /** Time stamp when the fragment ended. */
    var endTimestamp: Long = 0

    /** Length of the fragment, in the unit of its time stamps. */
    val duration: Long
        get() = endTimestamp - startTimestamp
}
