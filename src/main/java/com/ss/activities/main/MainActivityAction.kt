package com.ss.activities.main

/**
 * What MainActivity opens on start, on top of Home, when started with an action.
 */
enum class MainActivityAction {
    /** The Sing screen, e.g. to sing again after an upload. */
    SING,
    /** The list of others' recordings of the song passed along. */
    OPEN_SONG_RECORDINGS,
    /** The shop on the membership page. */
    BUY_MEMBERSHIP
}
