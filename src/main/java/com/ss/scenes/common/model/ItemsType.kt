/*
 * Names each kind of item list with a label resource and an optional short label. Each entry is
 * also a ViewType, so it can sit in a delegate adapter as a content row.
 */
package com.ss.scenes.common.model

import com.ss.R
import com.ss.common.Constants
import com.ss.common.extensions.getStringFromApp
import com.ss.scenes.base.rv.adapters.ViewType

/**
 * Every kind of item list the app shows. RvItemsTypesManager maps each one to its list widget;
 * shortStringRes, when set, is the label used in the compact section switcher.
 */
enum class ItemsType(val stringRes: Int, val shortStringRes: Int? = null) : ViewType {
    /**
     * Declaration order sets each entry's ordinal and the order of values(), so inserting or
     * moving an entry changes both for every entry after it.
     */
    Recordings(R.string.items_type_recordings),
    /**
     * An entry with no second argument has a null shortStringRes.
     */
    AllMembersRecordings(R.string.items_type_all_members_recordings, R.string.items_type_short_all_members),
    UserRecordings(R.string.items_type_user_recordings),
    MyRecordings(R.string.items_type_my_recordings),
    /**
     * Short labels are not unique: items_type_short_recent is shared with RecentSongs, and the
     * same goes for trending and featured. A short label alone cannot identify the entry.
     */
    RecentUserRecordings(R.string.items_type_recent_user_recordings, R.string.items_type_short_recent),
    TrendingRecordings(R.string.items_type_trending_recordings, R.string.items_type_short_trending),
    FeaturedRecordings(R.string.items_type_featured_recordings, R.string.items_type_short_featured),
    Snappenins(R.string.items_type_snappenins),
    UserFeaturedRecordings(R.string.items_type_user_featured_recordings),
    ByFavoriteMembersRecordings(R.string.items_type_by_favorite_members_recordings, R.string.items_type_short_favorite_members),
    ByInnerCirclesRecordings(R.string.items_type_by_inner_circles_recordings, R.string.items_type_short_inner_circles),
    /**
     * items_type_short_tagged is shared by all four tagged entries, including TagsMbThreads.
     */
    TagsRecordings(R.string.items_type_tags_recordings, R.string.items_type_short_tagged),
    UserTagsRecordings(R.string.items_type_user_tags_recordings, R.string.items_type_short_tagged),
    MyTagsRecordings(R.string.items_type_my_tags_recordings, R.string.items_type_short_tagged),
    /**
     * items_type_short_recordings is used here and by FavoriteRecordings.
     */
    SongRecordings(R.string.items_type_song_recordings, R.string.items_type_short_recordings),
    Jams(R.string.items_type_jams),
    Songs(R.string.items_type_songs),
    TrendingSongs(R.string.items_type_trending_songs, R.string.items_type_short_trending),
    RecentSongs(R.string.items_type_recent_songs, R.string.items_type_short_recent),
    FeaturedSongs(R.string.items_type_featured_songs, R.string.items_type_short_featured),
    FavoriteSongs(R.string.items_type_favorite_songs, R.string.items_type_short_songs),
    ArtistSongs(R.string.items_type_artist_songs),
    ArtistDuetSongs(R.string.items_type_artist_duet_songs, R.string.items_type_short_duets),
    Artists(R.string.items_type_artists),
    FavoriteArtists(R.string.items_type_favorite_artists, R.string.items_type_short_artists),
    RelatedArtists(R.string.items_type_related_artists, R.string.items_type_short_related),
    Members(R.string.items_type_members),
    Genres(R.string.items_type_genres),
    Fans(R.string.items_type_fans),
    OpenDuets(R.string.items_type_open_duets),
    UserOpenDuets(R.string.items_type_user_open_duets),
    UserDuetsAndJams(R.string.items_type_user_duets_and_jams),
    OpenDuetsSing(R.string.items_type_open_duets_sing),
    /**
     * items_type_short_completed is shared with CompletedContests.
     */
    CompletedDuets(R.string.items_type_completed_duets, R.string.items_type_short_completed),
    Announcements(R.string.items_type_announcements),
    InnerCircles(R.string.items_type_inner_circles),
    OwnedInnerCircles(R.string.items_type_owned_inner_circles, R.string.items_type_short_owned),
    MemberOfInnerCircles(R.string.items_type_member_of_inner_circles, R.string.items_type_short_member_of),
    AdminOfInnerCircles(R.string.items_type_admin_of_inner_circles, R.string.items_type_short_admin_of),
    OwnerInnerCircleMembers(R.string.items_type_owner_inner_circle_members),
    InnerCirclePendingMembers(R.string.items_type_inner_circle_pending_members, R.string.items_type_short_pending),
    InnerCircleMembers(R.string.items_type_inner_circle_members),
    InnerCircleAdmins(R.string.items_type_inner_circle_admins),
    InnerCircleRecordings(R.string.items_type_inner_circle_recordings),
    InnerCircleOwnerRecordings(R.string.items_type_inner_circle_owner_recordings),
    FavoriteRecordings(R.string.items_type_favorite_recordings, R.string.items_type_short_recordings),
    FavoriteMembers(R.string.items_type_favorite_members, R.string.items_type_short_members),
    MbThreads(R.string.items_type_mb_threads),
    TagsMbThreads(R.string.items_type_tags_mb_threads, R.string.items_type_short_tagged),
    Invites(R.string.items_type_invites),
    Playlists(R.string.items_type_playlists),
    PlaylistsPublic(R.string.items_type_playlists_public, R.string.items_type_short_public),
    PlaylistsPrivate(R.string.items_type_playlists_private, R.string.items_type_short_private),
    /**
     * FavoritePlaylists and MyFavoritePlaylists show the same short label and differ only in their
     * full label.
     */
    FavoritePlaylists(R.string.items_type_favorite_playlists, R.string.items_type_short_favorites),
    MyFavoritePlaylists(R.string.items_type_my_favorite_playlists, R.string.items_type_short_favorites),
    CreatedContests(R.string.items_type_created_contests, R.string.items_type_short_created),
    EnteredContests(R.string.items_type_entered_contests, R.string.items_type_short_entered),
    UpcomingContests(R.string.items_type_upcoming_contests, R.string.items_type_short_upcoming),
    OpenContests(R.string.items_type_open_contests, R.string.items_type_short_open),
    InProgressContests(R.string.items_type_in_progress_contests, R.string.items_type_short_in_progress),
    CompletedContests(R.string.items_type_completed_contests, R.string.items_type_short_completed),
    ContestOwnerMembers(R.string.items_type_contest_owner_members),
    ContestMembers(R.string.items_type_contest_members),
    ContestOwnerCandidacies(R.string.items_type_contest_owner_candidacies),
    ContestCandidacies(R.string.items_type_contest_candidacies),
    BlockableMembers(R.string.items_type_blockable_members)
    /**
     * The semicolon ends the entry list; Kotlin requires it before any member declared in the
     * enum.
     */
    ;

    /**
     * The string is looked up through getStringFromApp on every read and not kept, so each read
     * resolves stringRes again.
     */
    val stringValue: String
        get() = getStringFromApp(stringRes)

    /**
     * Every entry reports Constants.CONTENT, never LOADING, so _ItemMoveListener grants such a row
     * movement flags.
     */
    override fun getViewType(): Int = Constants.CONTENT
}
