/*
 * Builds the list widget that shows a given kind of content: each ItemsType value maps to a new
 * subclass of _BaseRecyclerView, built with the caller's Context and given any flags that kind
 * needs. The single method keeps no state and caches nothing, so every call returns a separate,
 * unattached instance. Several kinds share one widget class and differ only in the flags set here,
 * while some share a class with identical settings. Callers get back the common base type and must
 * attach and fill the view themselves.
 */
package com.ss.scenes.common.manager

import android.content.Context
import com.ss.scenes.base.rv.widget.AdminOfInnerCirclesRecyclerView
import com.ss.scenes.base.rv.widget.AnnouncementsRecyclerView
import com.ss.scenes.base.rv.widget.ArtistDuetSongsRecyclerView
import com.ss.scenes.base.rv.widget.ArtistSongsRecyclerView
import com.ss.scenes.base.rv.widget.ArtistsRecyclerView
import com.ss.scenes.base.rv.widget.BlockableUsersRecyclerView
import com.ss.scenes.base.rv.widget.ByFavoriteMembersRecordingsRecyclerView
import com.ss.scenes.base.rv.widget.ByInnerCirclesRecordingsRecyclerView
import com.ss.scenes.base.rv.widget.CompletedContestsRecyclerView
import com.ss.scenes.base.rv.widget.CompletedDuetsRecyclerView
import com.ss.scenes.base.rv.widget.ContestCandidaciesRecyclerView
import com.ss.scenes.base.rv.widget.ContestParticipantsRecyclerView
import com.ss.scenes.base.rv.widget.CreatedContestsRecyclerView
import com.ss.scenes.base.rv.widget.DuetsRecyclerView
import com.ss.scenes.base.rv.widget.EnteredContestsRecyclerView
import com.ss.scenes.base.rv.widget.FansVertRecyclerView
import com.ss.scenes.base.rv.widget.FavoriteArtistsRecyclerView
import com.ss.scenes.base.rv.widget.FavoritePlaylistsRecyclerView
import com.ss.scenes.base.rv.widget.FavoriteRecordingsRecyclerView
import com.ss.scenes.base.rv.widget.FavoriteSongsRecyclerView
import com.ss.scenes.base.rv.widget.FavoriteUsersRecyclerView
import com.ss.scenes.base.rv.widget.FeaturedOnRecyclerView
import com.ss.scenes.base.rv.widget.FeaturedRecordingsRecyclerView
import com.ss.scenes.base.rv.widget.FeaturedSongsRecyclerView
import com.ss.scenes.base.rv.widget.GenresRecyclerView
import com.ss.scenes.base.rv.widget.InProgressContestsRecyclerView
import com.ss.scenes.base.rv.widget.InnerCircleAdminUsersRecyclerView
import com.ss.scenes.base.rv.widget.InnerCirclePendingMembersRecyclerView
import com.ss.scenes.base.rv.widget.InnerCircleRecordingsRecyclerView
import com.ss.scenes.base.rv.widget.InnerCircleUsersRecyclerView
import com.ss.scenes.base.rv.widget.InnerCirclesRecyclerView
import com.ss.scenes.base.rv.widget.InvitesRecyclerView
import com.ss.scenes.base.rv.widget.JamsRecordingsRecyclerView
import com.ss.scenes.base.rv.widget.MbThreadsRecyclerView
import com.ss.scenes.base.rv.widget.MemberOfInnerCirclesRecyclerView
import com.ss.scenes.base.rv.widget.OpenContestsRecyclerView
import com.ss.scenes.base.rv.widget.OwnedInnerCirclesRecyclerView
import com.ss.scenes.base.rv.widget.PlaylistsRecyclerView
import com.ss.scenes.base.rv.widget.RecentSongsRecyclerView
import com.ss.scenes.base.rv.widget.RecentUsersRecordingsRecyclerView
import com.ss.scenes.base.rv.widget.RecordingsRecyclerView
import com.ss.scenes.base.rv.widget.RelatedArtistsRecyclerView
import com.ss.scenes.base.rv.widget.SnappeninsRecyclerView
import com.ss.scenes.base.rv.widget.SongRecordingsRecyclerView
import com.ss.scenes.base.rv.widget.SongsRecyclerView
import com.ss.scenes.base.rv.widget.TagsMbThreadsRecyclerView
import com.ss.scenes.base.rv.widget.TagsRecordingsRecyclerView
import com.ss.scenes.base.rv.widget.TrendingRecordingsRecyclerView
import com.ss.scenes.base.rv.widget.TrendingSongsRecyclerView
import com.ss.scenes.base.rv.widget.UpcomingContestsRecyclerView
import com.ss.scenes.base.rv.widget.UserDuetsAndJamsRecyclerView
import com.ss.scenes.base.rv.widget.UsersRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.common.model.ItemsType

/**
 * A stateless singleton: it holds no fields, so calls from any screen do not affect each other.
 */
object RvItemsTypesManager {

    /**
     * The return type is a star-projected _BaseRecyclerView because the branches build widgets
     * with different item type arguments. Callers that need the concrete subclass must cast it.
     */
    fun getItemsContentRV(context: Context, itemsType: ItemsType): _BaseRecyclerView<*> {

        // The when is used as a value and has no else branch, so the compiler requires a branch
        // for every ItemsType value. Adding a new ItemsType value will not compile until it is
        // mapped here.
        val itemsContentRV = when (itemsType) {

            // Recordings and AllMembersRecordings get the same widget with default flags, so
            // nothing in this factory tells the two apart.
            ItemsType.Recordings        -> RecordingsRecyclerView(context)

            ItemsType.AllMembersRecordings        -> RecordingsRecyclerView(context)

            // apply sets the flags on the new instance before the when yields it, so they are
            // already in place when the caller first uses the view. UserRecordings and
            // MyRecordings differ only in isMyRecordings.
            ItemsType.UserRecordings    ->
                RecordingsRecyclerView(context).apply {
                    isMyRecordings = false
                    isDetailedUI = true
                }

            ItemsType.MyRecordings      ->
                RecordingsRecyclerView(context).apply{
                    isMyRecordings = true
                    isDetailedUI = true
                }

            // Each of these kinds has its own subclass and keeps that subclass's default settings.
            ItemsType.RecentUserRecordings  -> RecentUsersRecordingsRecyclerView(context)
            ItemsType.TrendingRecordings    -> TrendingRecordingsRecyclerView(context)
            ItemsType.FeaturedRecordings    -> FeaturedRecordingsRecyclerView(context)
            ItemsType.Snappenins            -> SnappeninsRecyclerView(context)
            ItemsType.UserFeaturedRecordings-> FeaturedOnRecyclerView(context)
            ItemsType.ByFavoriteMembersRecordings  -> ByFavoriteMembersRecordingsRecyclerView(context)
            ItemsType.ByInnerCirclesRecordings  -> ByInnerCirclesRecordingsRecyclerView(context)
            ItemsType.TagsRecordings        -> TagsRecordingsRecyclerView(context)

            // The tag recordings follow the same split as plain recordings: the same two flags,
            // with only isMyRecordings telling the user and own variants apart.
            ItemsType.UserTagsRecordings    ->
                TagsRecordingsRecyclerView(context).apply {
                    isMyRecordings = false
                    isDetailedUI = true
                }

            ItemsType.MyTagsRecordings    ->
                TagsRecordingsRecyclerView(context).apply{
                    isMyRecordings = true
                    isDetailedUI = true
                }

            ItemsType.SongRecordings        -> SongRecordingsRecyclerView(context)
            ItemsType.Jams                  -> JamsRecordingsRecyclerView(context)
            ItemsType.Songs                 -> SongsRecyclerView(context)
            ItemsType.TrendingSongs         -> TrendingSongsRecyclerView(context)
            ItemsType.RecentSongs           -> RecentSongsRecyclerView(context)
            ItemsType.FeaturedSongs         -> FeaturedSongsRecyclerView(context)
            ItemsType.FavoriteSongs         -> FavoriteSongsRecyclerView(context)
            ItemsType.ArtistSongs           -> ArtistSongsRecyclerView(context)
            ItemsType.ArtistDuetSongs       -> ArtistDuetSongsRecyclerView(context)
            ItemsType.Artists               -> ArtistsRecyclerView(context)
            ItemsType.FavoriteArtists       -> FavoriteArtistsRecyclerView(context)
            ItemsType.RelatedArtists        -> RelatedArtistsRecyclerView(context)
            ItemsType.Members               -> UsersRecyclerView(context)
            ItemsType.Genres                -> GenresRecyclerView(context)

            // Fans turns on hasStatusUI. FavoriteMembers below does the same on a different class.
            ItemsType.Fans -> FansVertRecyclerView(context).apply {
                hasStatusUI = true
            }

            // Three duet kinds share DuetsRecyclerView. OpenDuets keeps the defaults,
            // UserOpenDuets adds isDetailedUI, and OpenDuetsSing adds isToSing.
            ItemsType.OpenDuets -> DuetsRecyclerView(context)

            ItemsType.UserOpenDuets -> DuetsRecyclerView(context).apply {
                isDetailedUI = true
            }

            // Duets and jams for one user use the detailed layout, as UserOpenDuets does.
            ItemsType.UserDuetsAndJams -> UserDuetsAndJamsRecyclerView(context).apply {
                isDetailedUI = true
            }

            ItemsType.OpenDuetsSing -> DuetsRecyclerView(context).apply {
                isToSing = true
            }

            ItemsType.CompletedDuets -> CompletedDuetsRecyclerView(context)

            // Circle listings have a class per relation (all, owned, member of, admin of), with no
            // extra flags.
            ItemsType.Announcements             -> AnnouncementsRecyclerView(context)
            ItemsType.InnerCircles              -> InnerCirclesRecyclerView(context)
            ItemsType.OwnedInnerCircles         -> OwnedInnerCirclesRecyclerView(context)
            ItemsType.MemberOfInnerCircles      -> MemberOfInnerCirclesRecyclerView(context)
            ItemsType.AdminOfInnerCircles       -> AdminOfInnerCirclesRecyclerView(context)

            // OwnerInnerCircleMembers and InnerCircleMembers build the same class. The only
            // difference is isOwner, true here and false for the plain member list.
            ItemsType.OwnerInnerCircleMembers   -> InnerCircleUsersRecyclerView(context).apply {
                isOwner = true
            }
            // Pending members set isOwner to false explicitly rather than relying on the class
            // default.
            ItemsType.InnerCirclePendingMembers -> InnerCirclePendingMembersRecyclerView(context).apply {
                isOwner = false
            }
            ItemsType.InnerCircleMembers        -> InnerCircleUsersRecyclerView(context).apply {
                isOwner = false
            }
            // Admins and plain circle recordings keep their defaults. Only the owner recordings
            // variant below changes a flag.
            ItemsType.InnerCircleAdmins         -> InnerCircleAdminUsersRecyclerView(context)
            ItemsType.InnerCircleRecordings     -> InnerCircleRecordingsRecyclerView(context)
            // Same widget as InnerCircleRecordings, with isOwner switched on for the owner's view.
            ItemsType.InnerCircleOwnerRecordings     -> InnerCircleRecordingsRecyclerView(context).apply {
                isOwner = true
            }

            // Favorite recordings get the same flags as UserRecordings: the detailed layout and
            // isMyRecordings false.
            ItemsType.FavoriteRecordings ->
                FavoriteRecordingsRecyclerView(context).apply {
                    isMyRecordings = false
                    isDetailedUI = true
                }

            // Favorite members show status, matching the Fans setup.
            ItemsType.FavoriteMembers ->
                FavoriteUsersRecyclerView(context).apply {
                    hasStatusUI = true
                }

            // Threads, tag threads and invites each have their own class with default settings.
            ItemsType.MbThreads         -> MbThreadsRecyclerView(context)
            ItemsType.TagsMbThreads     -> TagsMbThreadsRecyclerView(context)
            ItemsType.Invites           -> InvitesRecyclerView(context)

            // All three playlist kinds map to an identical PlaylistsRecyclerView, so public versus
            // private is not chosen here.
            ItemsType.Playlists -> PlaylistsRecyclerView(context)
            ItemsType.PlaylistsPublic -> PlaylistsRecyclerView(context)
            ItemsType.PlaylistsPrivate    -> PlaylistsRecyclerView(context)
            // FavoritePlaylists and MyFavoritePlaylists likewise produce identical widgets.
            ItemsType.FavoritePlaylists -> FavoritePlaylistsRecyclerView(context)
            ItemsType.MyFavoritePlaylists -> FavoritePlaylistsRecyclerView(context)

            // Contest lists have one class per kind (created, entered, upcoming, open, in
            // progress, completed), with no flags.
            ItemsType.CreatedContests       -> CreatedContestsRecyclerView(context)
            ItemsType.EnteredContests       -> EnteredContestsRecyclerView(context)
            ItemsType.UpcomingContests      -> UpcomingContestsRecyclerView(context)
            ItemsType.OpenContests          -> OpenContestsRecyclerView(context)
            ItemsType.InProgressContests    -> InProgressContestsRecyclerView(context)
            ItemsType.CompletedContests     -> CompletedContestsRecyclerView(context)

            // Participants and candidacies each pair an owner variant (isOwner true) with a
            // non-owner variant (isOwner false) on the same class.
            ItemsType.ContestOwnerMembers   -> ContestParticipantsRecyclerView(context).apply { isOwner = true }
            ItemsType.ContestMembers        -> ContestParticipantsRecyclerView(context).apply { isOwner = false }

            ItemsType.ContestOwnerCandidacies -> ContestCandidaciesRecyclerView(context).apply { isOwner = true }
            ItemsType.ContestCandidacies      -> ContestCandidaciesRecyclerView(context).apply { isOwner = false }

            // Blockable members set isToBlock to true.
            ItemsType.BlockableMembers        -> BlockableUsersRecyclerView(context).apply { isToBlock = true }
        }

        // Returns the new instance directly. Nothing is kept, so each call, even with the same
        // ItemsType, yields a fresh view bound to the Context passed in.
        return itemsContentRV
    }
}
