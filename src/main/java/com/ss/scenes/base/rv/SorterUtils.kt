/*
 * Builds fixed lists of ItemsSorter entries, one function per kind of list. Each entry pairs an
 * ItemsSorterType with a JSON string that names one field path and a direction of "ASC" or "DESC".
 * The functions share no state and can be called in any order. Each call evaluates listOf again
 * and returns a new read-only list. One ItemsSorterType maps to different field paths depending on
 * the shape of the items, so a caller must pick the function that matches the items being listed.
 */
package com.ss.scenes.base.rv

object SorterUtils {
    /**
     * Holds two entries, both descending: created_at first, then popularity.
     * getContestsPopularitySorters returns a list with equal contents.
     */
    fun getDefaultSorters() =     listOf(
        ItemsSorter(ItemsSorterType.RECENT, "{\"created_at\":\"DESC\"}"),
        ItemsSorter(ItemsSorterType.POPULARITY, "{\"popularity\":\"DESC\"}")
    )

    /**
     * Keys such as "song.artist.name" are dotted paths that reach into a nested object rather than
     * a top-level field. The last entry orders by the webcam field, descending.
     */
    fun getMyRecordingsSorters() =     listOf(
            ItemsSorter(ItemsSorterType.RECENT, "{\"created_at\":\"DESC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_TITLE, "{\"song.title\":\"ASC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_ARTIST, "{\"song.artist.name\":\"ASC\"}"),
            ItemsSorter(ItemsSorterType.VIDEO_AUDIO, "{\"webcam\":\"DESC\"}")
    )

    /**
     * Each alphabetical type has a _REVERSED partner with the same field path and the opposite
     * direction. For example, ALPHABETICAL_TITLE gives {"title":"ASC"} and
     * ALPHABETICAL_TITLE_REVERSED gives {"title":"DESC"}.
     */
    fun getAlphabetSongsSorters() = listOf(
            ItemsSorter(ItemsSorterType.RECENT, "{\"created_at\":\"DESC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_TITLE, "{\"title\":\"ASC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_TITLE_REVERSED, "{\"title\":\"DESC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_ARTIST, "{\"artist.name\":\"ASC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_ARTIST_REVERSED, "{\"artist.name\":\"DESC\"}")
    )

    /**
     * Here ALPHABETICAL_ARTIST sorts on the top-level "name" field. Song lists use "artist.name"
     * for the same type, and getDefaultSeeMoreSorters uses "song.artist.name".
     */
    fun getArtistSeeMoreSorters() = listOf(
            ItemsSorter(ItemsSorterType.RECENT, "{\"created_at\":\"DESC\"}"),
            ItemsSorter(ItemsSorterType.POPULARITY, "{\"popularity\":\"DESC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_ARTIST, "{\"name\":\"ASC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_ARTIST_REVERSED, "{\"name\":\"DESC\"}")
    )

    fun getArtistSongsSorters() = listOf(
            ItemsSorter(ItemsSorterType.RECENT, "{\"created_at\":\"DESC\"}"),
            ItemsSorter(ItemsSorterType.POPULARITY, "{\"popularity\":\"DESC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_TITLE, "{\"title\":\"ASC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_TITLE_REVERSED, "{\"title\":\"DESC\"}")
    )

    /**
     * Carries the same six types, in the same order, as getDefaultSongSeeMoreSorters. The
     * difference is that every alphabetical path starts with "song.", for items that hold a nested
     * song.
     */
    fun getDefaultSeeMoreSorters() = listOf(
            ItemsSorter(ItemsSorterType.RECENT, "{\"created_at\":\"DESC\"}"),
            ItemsSorter(ItemsSorterType.POPULARITY, "{\"popularity\":\"DESC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_TITLE, "{\"song.title\":\"ASC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_TITLE_REVERSED, "{\"song.title\":\"DESC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_ARTIST, "{\"song.artist.name\":\"ASC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_ARTIST_REVERSED, "{\"song.artist.name\":\"DESC\"}")
    )

    /**
     * User ordering uses the nested "user.screen_name", whereas getFavoriteMembersSorters uses the
     * top-level "screen_name".
     */
    fun getSongAndUserSeeMoreSorters() = listOf(
            ItemsSorter(ItemsSorterType.RECENT, "{\"created_at\":\"DESC\"}"),
            ItemsSorter(ItemsSorterType.POPULARITY, "{\"popularity\":\"DESC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_TITLE, "{\"song.title\":\"ASC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_TITLE_REVERSED, "{\"song.title\":\"DESC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_USER, "{\"user.screen_name\":\"ASC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_USER_REVERSED, "{\"user.screen_name\":\"DESC\"}")
    )

    fun getDefaultUserSeeMoreSorters() = listOf(
            ItemsSorter(ItemsSorterType.RECENT, "{\"created_at\":\"DESC\"}"),
            ItemsSorter(ItemsSorterType.POPULARITY, "{\"popularity\":\"DESC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_USER, "{\"user.screen_name\":\"ASC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_USER_REVERSED, "{\"user.screen_name\":\"DESC\"}")
    )

    /**
     * Uses paths without a "song." prefix, so it fits items that carry title and artist directly.
     */
    fun getDefaultSongSeeMoreSorters() = listOf(
        ItemsSorter(ItemsSorterType.RECENT, "{\"created_at\":\"DESC\"}"),
        ItemsSorter(ItemsSorterType.POPULARITY, "{\"popularity\":\"DESC\"}"),
        ItemsSorter(ItemsSorterType.ALPHABETICAL_TITLE, "{\"title\":\"ASC\"}"),
        ItemsSorter(ItemsSorterType.ALPHABETICAL_TITLE_REVERSED, "{\"title\":\"DESC\"}"),
        ItemsSorter(ItemsSorterType.ALPHABETICAL_ARTIST, "{\"artist.name\":\"ASC\"}"),
        ItemsSorter(ItemsSorterType.ALPHABETICAL_ARTIST_REVERSED, "{\"artist.name\":\"DESC\"}")
    )

    /**
     * Unlike most lists here, the alphabetical entries come before RECENT.
     */
    fun getFavoriteSongsSorters() = listOf(
            ItemsSorter(ItemsSorterType.ALPHABETICAL_TITLE, "{\"title\":\"ASC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_TITLE_REVERSED, "{\"title\":\"DESC\"}"),
            ItemsSorter(ItemsSorterType.RECENT, "{\"created_at\":\"DESC\"}")
    )

    /**
     * This is the only function with OLDEST, which orders created_at ascending, the opposite of
     * RECENT on the same field.
     */
    fun getFavoriteRecordingsSorters() = listOf(
            ItemsSorter(ItemsSorterType.ALPHABETICAL_TITLE, "{\"song.title\":\"ASC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_TITLE_REVERSED, "{\"song.title\":\"DESC\"}"),
            ItemsSorter(ItemsSorterType.RECENT, "{\"created_at\":\"DESC\"}"),
            ItemsSorter(ItemsSorterType.OLDEST, "{\"created_at\":\"ASC\"}")
    )

    /**
     * Offers only the name pair, with no time-based or popularity entry.
     */
    fun getFavoriteArtistsSorters() = listOf(
            ItemsSorter(ItemsSorterType.ALPHABETICAL_ARTIST, "{\"name\":\"ASC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_ARTIST_REVERSED, "{\"name\":\"DESC\"}")
    )

    fun getFavoriteMembersSorters() = listOf(
            ItemsSorter(ItemsSorterType.ALPHABETICAL_USER, "{\"screen_name\":\"ASC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_USER_REVERSED, "{\"screen_name\":\"DESC\"}")
    )

    /**
     * LAST_UPDATED orders by updated_at descending rather than by created_at.
     */
    fun getDefaultInnerCirclesSorters() = listOf(
            ItemsSorter(ItemsSorterType.ALPHABETICAL_IC, "{\"title\":\"ASC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_IC_REVERSED, "{\"title\":\"DESC\"}"),
            ItemsSorter(ItemsSorterType.LAST_UPDATED, "{\"updated_at\":\"DESC\"}")
    )

    /**
     * Unlike getDefaultPlaylistsSections, this list has RECENT and POPULARITY and no LAST_UPDATED.
     */
    fun getProfilePlaylistsSections() = listOf(
            ItemsSorter(ItemsSorterType.RECENT, "{\"created_at\":\"DESC\"}"),
            ItemsSorter(ItemsSorterType.POPULARITY, "{\"popularity\":\"DESC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_PLAYLIST, "{\"title\":\"ASC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_PLAYLIST_REVERSED, "{\"title\":\"DESC\"}")
    )

    fun getDefaultPlaylistsSections() = listOf(
            ItemsSorter(ItemsSorterType.ALPHABETICAL_PLAYLIST, "{\"title\":\"ASC\"}"),
            ItemsSorter(ItemsSorterType.ALPHABETICAL_PLAYLIST_REVERSED, "{\"title\":\"DESC\"}"),
            ItemsSorter(ItemsSorterType.LAST_UPDATED, "{\"updated_at\":\"DESC\"}")
    )

    /**
     * Contests sort alphabetically on the top-level "name" field, ascending only, with no reversed
     * entry.
     */
    fun getDefaultContestsSorters() = listOf(
        ItemsSorter(ItemsSorterType.RECENT, "{\"created_at\":\"DESC\"}"),
        ItemsSorter(ItemsSorterType.ALPHABETICAL_CONTEST, "{\"name\":\"ASC\"}")
    )

    /**
     * Same two descending entries as getDefaultSorters: created_at, then popularity.
     */
    fun getContestsPopularitySorters() = listOf(
            ItemsSorter(ItemsSorterType.RECENT, "{\"created_at\":\"DESC\"}"),
            ItemsSorter(ItemsSorterType.POPULARITY, "{\"popularity\":\"DESC\"}")
    )
}
