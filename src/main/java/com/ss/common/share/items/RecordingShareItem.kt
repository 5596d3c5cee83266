/*
 * Describes a recording for sharing: fills its song title, duet and jam badges, avatar, and a
 * fixed set of user sections into the given layout. Sharing needs a share URL, public privacy and
 * allow_share set to true. The user sections are the existing children of usersSectionsContainer;
 * users beyond them are summarised as a count in moreUsersTitle.
 */
package com.ss.common.share.items

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.makeramen.roundedimageview.RoundedImageView
import com.ss.R
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.backend.api.UserResponse
import com.ss.common.extensions.count
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.prepareDuetTagForRecording
import com.ss.common.extensions.prepareForPremiumUser
import com.ss.common.extensions.prepareForUser
import com.ss.common.extensions.prepareJamTagForRecording
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.recorder.base.RecordingPrivacyType

class RecordingShareItem(
        item: RecordingResponse
) : BaseShareItem<RecordingResponse>(
        item = item,
        titleRes = R.string.share_recording,
        layoutRes = R.layout.item_recording_share
) {

    override fun provideShareUrl(): String? {
        return item.share_url
    }

    override fun isSharingAvailable(): Boolean {
        // allow_share must be exactly true, so a null value blocks sharing just like false.
        return super.isSharingAvailable() && item.privacyType == RecordingPrivacyType.PUBLIC && item.allow_share == true
    }

    override fun provideDefaultShareMessage(): String {
        return "Check out ${item.ownerUser?.screen_name} singing ${item.song?.title} on SingSnap - Join the fun!"
    }

    override fun initItemInfo(viewGroup: ViewGroup, rvInfo: _BaseRecyclerView.RVInfo) {
        val titleView = viewGroup.findViewById<TextView>(R.id.titleView)
        val duetBadge = viewGroup.findViewById<TextView>(R.id.recordingDuetBadge)
        val jamBadge = viewGroup.findViewById<TextView>(R.id.recordingJamBadge)
        // Info
        titleView.text = item.song?.title
        // Badges
        duetBadge?.prepareDuetTagForRecording(item)
        jamBadge?.prepareJamTagForRecording(item)
        // Images
        val avatarView = viewGroup.findViewById<RoundedImageView>(R.id.avatarView)
        // The recording's own cover is used first; the owner's cover is used only when it is null.
        avatarView.loadImg(item.cover ?: item.ownerUser?.cover)
        // Users sections
        val usersSectionsContainer = viewGroup.findViewById<ViewGroup>(R.id.usersSectionsContainer)
        val moreUsersTitle = viewGroup.findViewById<TextView>(R.id.moreUsersTitle)
        val filteredUsers = item.filteredUsers
        val usersCount = filteredUsers?.size ?: 0
        // Filling first views
        val childCount = usersSectionsContainer.childCount
        // Each existing section is bound to the user at the same index, or hidden when there is
        // none, so two users and three sections leave the third hidden.
        repeat(childCount) { index ->
            val section = usersSectionsContainer.getChildAt(index)
            initUserUI(section, filteredUsers?.getOrNull(index))
        }
        // When users outnumber sections, the last section is hidden and its user joins the
        // remaining count: 5 users and 3 sections show two users and a count of 5 - 3 + 1 = 3.
        if (childCount < usersCount) {
            // Hiding last displaying item
            usersSectionsContainer.getChildAt(childCount - 1)
                    ?.visibility = View.GONE

            // Count of remaining users
            moreUsersTitle.visibility = View.VISIBLE
            val moreCount = (usersCount - childCount + 1)
            moreUsersTitle.text = moreCount.count(suffix = "User", pluralSuffix = "Users", preffix = "+")
        } else {
            moreUsersTitle.visibility = View.GONE
        }
    }

    /**
     * A null section is skipped. Visibility is set in both branches, so a section hidden earlier
     * becomes visible again once it is given a user.
     */
    private fun initUserUI(userSection: View?, user: UserResponse?) {
        userSection?.let { section ->
            if (user == null) {
                section.visibility = View.GONE
            } else {
                section.visibility = View.VISIBLE
                // Info
                val titleView = section.findViewById<TextView>(R.id.subtitleView)
                titleView.prepareForPremiumUser(user)
                // User info
                val userInfoContainerView = section.findViewById<View>(R.id.userInfoContainerView)
                userInfoContainerView.prepareForUser(user)
            }
        }
    }
}
