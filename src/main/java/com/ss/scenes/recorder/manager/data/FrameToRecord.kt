package com.ss.scenes.recorder.manager.data

import org.bytedeco.javacv.Frame

/** Video frame class storing the timestamp and the marked frame. */
class FrameToRecord {
    /** Time stamp of the record. */
    var timestamp: Long = 0

    /** The recorded frame. */
    var frame: Frame

    /**
     * Creates an instance with a frame and a time stamp.
     *
     * @param timestamp The time stamp.
     * @param frame The recorded frame.
     */
    constructor(timestamp: Long, frame: Frame) {
        // Timestamp and frame are stored as given; no unit or range is checked here.
        this.timestamp = timestamp
        this.frame = frame
    }
}
