package com.ss.common.data

import com.ss.common.backend.api.AnnouncementResponse
import com.ss.common.backend.api.ArtistResponse
import com.ss.common.backend.api.ContestParticipantResponse
import com.ss.common.backend.api.ContestResponse
import com.ss.common.backend.api.GenreResponse
import com.ss.common.backend.api.InnerCircleResponse
import com.ss.common.backend.api.InviteResponse
import com.ss.common.backend.api.MbThreadResponse
import com.ss.common.backend.api.NotificationResponse
import com.ss.common.backend.api.PaymentHistoryResponse
import com.ss.common.backend.api.PlaylistResponse
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.ShopDistributionItem
import com.ss.common.backend.api.SongResponse
import com.ss.common.backend.api.SubscriptionPaymentResponse
import com.ss.common.backend.api.UserResponse
import com.ss.common.backend.api._BaseUnitResponse

// One class per list widget: ViewModelProviders keys its cache by class, so each widget keeps its own state.

class FeaturedRecordingsViewModel : BaseViewModel<RecordingResponse>()
class FeaturedOnViewModel : BaseViewModel<RecordingResponse>()
class FavoriteRecordingsViewModel : BaseViewModel<RecordingResponse>()
class ByFavoriteMembersRecordingsViewModel : BaseViewModel<RecordingResponse>()
class ByInnerCirclesRecordingsViewModel : BaseViewModel<RecordingResponse>()
class CompletedDuetsViewModel : BaseViewModel<RecordingResponse>()
class DuetsViewModel : BaseViewModel<RecordingResponse>()
class GenreRecordingsViewModel : BaseViewModel<RecordingResponse>()
class InnerCircleRecordingsViewModel : BaseViewModel<RecordingResponse>()
class JamsRecordingsViewModel : BaseViewModel<RecordingResponse>()
class PlaylistRecordingsViewModel : BaseViewModel<RecordingResponse>()
class ProfileRecordingsViewModel : BaseViewModel<RecordingResponse>()
class ProfileUserDuetsAndJamsViewModel : BaseViewModel<RecordingResponse>()
class RecentUsersRecordingsViewModel : BaseViewModel<RecordingResponse>()
class RecentlyPlayedViewModel : BaseViewModel<RecordingResponse>()
class RecordingsViewModel : BaseViewModel<RecordingResponse>()
class SearchDuetsViewModel : BaseViewModel<RecordingResponse>()
class SearchRecordingsViewModel : BaseViewModel<RecordingResponse>()
class SnappeninsViewModel : BaseViewModel<RecordingResponse>()
class SongRecordingsViewModel : BaseViewModel<RecordingResponse>()
class TagsRecordingsViewModel : BaseViewModel<RecordingResponse>()
class TrendingRecordingsViewModel : BaseViewModel<RecordingResponse>()
class UserDuetsAndJamsViewModel : BaseViewModel<RecordingResponse>()
class UserRecordingsSwitchableViewModel : BaseViewModel<RecordingResponse>()
class UserRecordingsViewModel : BaseViewModel<RecordingResponse>()

class FavoriteUsersViewModel : BaseViewModel<UserResponse>()
class BlockedUsersViewModel : BaseViewModel<UserResponse>()
class FansVertViewModel : BaseViewModel<UserResponse>()
class InnerCircleAdminUsersViewModel : BaseViewModel<UserResponse>()
class InnerCirclePendingMembersViewModel : BaseViewModel<UserResponse>()
class InnerCircleUsersViewModel : BaseViewModel<UserResponse>()
class ProfileFansVertViewModel : BaseViewModel<UserResponse>()
class SearchUsersViewModel : BaseViewModel<UserResponse>()
class UsersViewModel : BaseViewModel<UserResponse>()

class FeaturedSongsViewModel : BaseViewModel<SongResponse>()
class FavoriteSongsViewModel : BaseViewModel<SongResponse>()
class ArtistDuetSongsViewModel : BaseViewModel<SongResponse>()
class ArtistSongsViewModel : BaseViewModel<SongResponse>()
class GenreSongsViewModel : BaseViewModel<SongResponse>()
class RecentSongsViewModel : BaseViewModel<SongResponse>()
class SearchSongsViewModel : BaseViewModel<SongResponse>()
class SongsViewModel : BaseViewModel<SongResponse>()
class TrendingSongsViewModel : BaseViewModel<SongResponse>()

class CompletedContestsViewModel : BaseViewModel<ContestResponse>()
class ContestsViewModel : BaseViewModel<ContestResponse>()
class CreatedContestsViewModel : BaseViewModel<ContestResponse>()
class EnteredContestsViewModel : BaseViewModel<ContestResponse>()
class InProgressContestsViewModel : BaseViewModel<ContestResponse>()
class OpenContestsViewModel : BaseViewModel<ContestResponse>()
class UpcomingContestsViewModel : BaseViewModel<ContestResponse>()

class ActiveMembershipsViewModel : BaseViewModel<PaymentHistoryResponse>()
class ActiveSubscriptionsViewModel : BaseViewModel<PaymentHistoryResponse>()
class PaymentsViewModel : BaseViewModel<PaymentHistoryResponse>()
class ReceivedMembershipsViewModel : BaseViewModel<PaymentHistoryResponse>()
class ReceivedSubscriptionsViewModel : BaseViewModel<PaymentHistoryResponse>()
class RefundedPaymentsViewModel : BaseViewModel<PaymentHistoryResponse>()

class ArtistsSwitchableViewModel : BaseViewModel<ArtistResponse>()
class ArtistsViewModel : BaseViewModel<ArtistResponse>()
class FavoriteArtistsViewModel : BaseViewModel<ArtistResponse>()
class RelatedArtistsViewModel : BaseViewModel<ArtistResponse>()
class SearchArtistsViewModel : BaseViewModel<ArtistResponse>()

class AdminOfInnerCirclesViewModel : BaseViewModel<InnerCircleResponse>()
class InnerCirclesViewModel : BaseViewModel<InnerCircleResponse>()
class MembersOfInnerCirclesViewModel : BaseViewModel<InnerCircleResponse>()
class OwnedInnerCirclesViewModel : BaseViewModel<InnerCircleResponse>()

class FavoriteItemsViewModel : BaseViewModel<_BaseUnitResponse>()
class InnerCirclesSwitchableViewModel : BaseViewModel<_BaseUnitResponse>()
class PlaylistsSwitchableViewModel : BaseViewModel<_BaseUnitResponse>()

class FavoritePlaylistViewModel : BaseViewModel<PlaylistResponse>()
class PlaylistsViewModel : BaseViewModel<PlaylistResponse>()

class GenresViewModel : BaseViewModel<GenreResponse>()
class SearchGenresViewModel : BaseViewModel<GenreResponse>()

class MbThreadsViewModel : BaseViewModel<MbThreadResponse>()
class TagsMbThreadsViewModel : BaseViewModel<MbThreadResponse>()

class AnnouncementsViewModel : BaseViewModel<AnnouncementResponse>()

class ContestParticipantsViewModel : BaseViewModel<ContestParticipantResponse>()

class InvitesViewModel : BaseViewModel<InviteResponse>()

class NotificationsViewModel : BaseViewModel<NotificationResponse>()

class ShopDistributionItemsViewModel : BaseViewModel<ShopDistributionItem>()

class SubscriptionPaymentsViewModel : BaseViewModel<SubscriptionPaymentResponse>()
