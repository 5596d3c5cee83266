package com.ss.scenes.base.rv

import com.ss.R

/**
 * How a list is ordered: the label shown in the sorter panel and an optional icon beside it. The
 * query each one sends is chosen per list in SorterUtils.
 */
enum class ItemsSorterType(val title: String, val iconRes: Int? = null) {
    RECENT("Most recent"),
    POPULARITY("Most popular"),
    OLDEST("Oldest"),
    LAST_UPDATED("Last updated"),
    MEMBER("Shared with member"),
    VIDEO_AUDIO("Video first", R.drawable.ic_camera_on),
    ALPHABETICAL_TITLE("Title A-Z"),
    ALPHABETICAL_TITLE_REVERSED("Title Z-A"),
    ALPHABETICAL_ARTIST("Artist A-Z"),
    ALPHABETICAL_ARTIST_REVERSED("Artist Z-A"),
    ALPHABETICAL_USER("Member A-Z"),
    ALPHABETICAL_USER_REVERSED("Member Z-A"),
    ALPHABETICAL_PLAYLIST("Playlist A-Z"),
    ALPHABETICAL_PLAYLIST_REVERSED("Playlist Z-A"),
    ALPHABETICAL_IC("Inner circle A-Z"),
    ALPHABETICAL_IC_REVERSED("Inner circle Z-A"),
    ALPHABETICAL_CONTEST("Contest A-Z")
}
