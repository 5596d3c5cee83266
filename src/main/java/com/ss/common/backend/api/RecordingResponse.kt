/*
 * Holds one recording as sent by the backend and derives display, privacy and permission values
 * from its nullable fields. Most derived flags compare with true, so a null field reads as false.
 * The owner comes from user or else the first entry of users, which feeds isHarmony and
 * isUserRecording. The privacy type decides the label and icon, and recordingDetails packs the
 * settings into a RecordingDetails.
 */
package com.ss.common.backend.api

import com.ss.R
import com.ss.common.extensions.prepareTag
import com.ss.common.share.Shareable
import com.ss.scenes.recorder.base.RecordingDetails
import com.ss.scenes.recorder.base.RecordingPrivacyType
import java.io.Serializable
import java.util.Date

data class RecordingResponse(
    val id: Int,
    val legacy_id: String,
    var `private`: Boolean?,
    var members_only: Boolean?,
    val latency: Double?,
    var allow_comments: Boolean?,
    var allow_loves: Boolean?,
    var track_views: Boolean?,
    val duet: Boolean?,
    val allow_duets: Boolean?,
    var view_on_profile: Boolean?,
    var complete_duet: Boolean?,
    var jam_started: Boolean?,
    var offensive: Boolean?,
    var allow_share: Boolean?,
    val failed: Boolean?,
    val processing: Boolean?,
    val stats: RecordingStatsResponse?,
    val ic: Boolean?,
    val contest: Boolean?,
    var popularity: String?,
    val cover: String?,
    val voice: String?,
    val uri: String?,
    val info: String?,
    val share_url: String?,
    val deleted_at: Date?,
    val created_at: Date?,
    val updated_at: Date?,
    val part: String?,
    val tagslist: List<String>?,
    val inner_circles: List<InnerCircleResponse>?,
    val contests: List<ContestResponse>?,
    var reactions: List<ReactionResponse>?,
    var reacted: Int?,
    var users: List<UserResponse>?,
    var user: UserResponse?,
    var song: SongResponse?,
    var favorited: Boolean?,
    var webcam: Boolean?,
    var loved: Boolean?,
    var pivot_id:Int?
) : _BaseUnitResponse, Shareable, Serializable {

    /**
     * A null duet makes both isDuet and isJam false, even when allow_duets is true.
     */
    val isDuet: Boolean get() = allow_duets == true && duet == true

    val isJam: Boolean get() = allow_duets == true && duet == false

    val isCompletedDuet: Boolean get() = complete_duet == true

    val isRecordedJam: Boolean get() = jam_started == true

    // Every part was recorded by the owner, and there is more than one part
    val isHarmony: Boolean
        get() =
            users?.all { recordingUser -> ownerUser?.id == recordingUser.id } == true && users?.size ?: 0 > 1

    /**
     * user wins; otherwise the first of users, or null when users is null or empty.
     */
    val ownerUser get() = user ?: users?.firstOrNull()

    /**
     * Keeps the first entry for each id and preserves list order; null when users is null.
     */
    val filteredUsers get() = users?.distinctBy { user -> user.id }

    val getIsPrivateString: Int get() = if (`private` == true) R.string.record_private else R.string.record_public

    val privacyType: RecordingPrivacyType
        get() = when {
            // private is checked first, so private = true with members_only = true gives PRIVATE.
            `private` == true -> RecordingPrivacyType.PRIVATE
            members_only == true -> RecordingPrivacyType.MEMBERS_ONLY
            else -> RecordingPrivacyType.PUBLIC
        }

    /**
     * A recording shared with a contest shows no privacy icon, whatever its privacy type.
     */
    val getPrivacyIcon: Int? get() = if (isSharedWithContest) null
    else when (privacyType) {
        RecordingPrivacyType.PUBLIC -> R.drawable.ic_globe_privacy
        RecordingPrivacyType.MEMBERS_ONLY -> R.drawable.ic_membersonly_privacy
        RecordingPrivacyType.PRIVATE -> R.drawable.ic_private_privacy
    }

    val isSharedWithIc: Boolean get() = ic == true

    val isSharedWithContest: Boolean get() = contest == true

    /**
     * Elvis binds tighter than ==, so this reads (owner check ?: private) == true; with no owner,
     * the private flag alone decides.
     */
    val isUserRecording: Boolean
        get() = ownerUser?.isCurrent() ?: `private` == true

    /**
     * Stays null when tagslist is null; recordingDetails turns that into an empty list.
     */
    val hashtagTagsList get() = tagslist?.map { it.prepareTag() }

    val canRecordWith: Boolean
        get() = allow_duets == true

    /**
     * Any reacted value, 0 included, counts as reacted; only null does not.
     */
    val isReacted: Boolean get() = reacted != null

    /**
     * A null webcam is not treated as audio-only.
     */
    val isAudioOnly get() = webcam == false

    /**
     * Each read sets isRecordingSubmitted on every contest in this recording's list, changing those
     * shared entries, not copies.
     */
    val recordingDetails get() = RecordingDetails(
        null,
        description = info.orEmpty(),
        tags = hashtagTagsList.orEmpty(),
        privacyType = privacyType,
        innerCircles = inner_circles,
        contests = contests?.also { it.forEach { contest -> contest.isRecordingSubmitted = true } },
        allowLoves = allow_loves == true,
        allowComments = allow_comments == true,
        trackViews = track_views == true,
        socialNetworks = allow_share == true,
        viewOnProfile = view_on_profile == true,
        allowDuet = allow_duets == true,
        containsOffensiveContent = offensive == true
    )

    /**
     * Compares pivot_id only; a null argument matches when this pivot_id is also null.
     */
    fun compareWith(recording : RecordingResponse?) : Boolean{
        return recording?.pivot_id == pivot_id
    }

}
