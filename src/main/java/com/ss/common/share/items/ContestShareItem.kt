/*
 * Describes a contest for sharing: shows its cover, name, description with mentions, participant
 * count, owner and start date in the given layout. Its share URL is always null, so
 * isShareUrlAvailable and the inherited isSharingAvailable both return false for every contest.
 */
package com.ss.common.share.items

import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ss.R
import com.ss.common.backend.api.ContestResponse
import com.ss.common.extensions.formatDateExtended
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.prepareForPremiumUser
import com.ss.common.extensions.prepareForUser
import com.ss.common.extensions.prepareMentionsString
import com.ss.scenes.base.rv.widget._BaseRecyclerView

class ContestShareItem(
        item: ContestResponse
) : BaseShareItem<ContestResponse>(
        item = item,
        titleRes = R.string.share_contest,
        layoutRes = R.layout.item_contest_share
) {

    override fun provideShareUrl(): String? {
        return null
    }

    override fun provideDefaultShareMessage(): String {
        return "It's time to compete and this contest has it all! Check out ${item.name} contest on SingSnap and sing your heart out!"
    }

    /**
     * Every view lookup here is null-checked, so a layout missing any of these ids just leaves
     * that field unset.
     */
    override fun initItemInfo(viewGroup: ViewGroup, rvInfo: _BaseRecyclerView.RVInfo) {
        val coverView = viewGroup.findViewById<ImageView>(R.id.contestCoverView)
        val titleView = viewGroup.findViewById<TextView>(R.id.contestTitleView)
        val descView = viewGroup.findViewById<TextView>(R.id.contestDescriptionView)
        val membersView = viewGroup.findViewById<TextView>(R.id.contestMembersCountView)

        // The owner's title text gets the premium-user formatting and the container below gets the
        // general user setup; both receive the owner as is, even when it is null.
        val infoContainerView = viewGroup.findViewById<TextView>(R.id.contestOwnerTitleView)
        val userInfoContainerView = viewGroup.findViewById<View>(R.id.userInfoContainerView)

        val dateView = viewGroup.findViewById<TextView>(R.id.contestDateView)

        val owner = item.user

        // Images
        coverView?.let { cover ->
            cover.loadImg(item.cover)
        }

        // Title
        titleView?.text = item.name
        // Description
        descView?.let {
            // LinkMovementMethod makes clickable spans in the mention-formatted description
            // respond to taps; a null description leaves the text null.
            it.movementMethod = LinkMovementMethod.getInstance()
            it.text = item.description?.prepareMentionsString(textSize = 13f, paddingY = 2)
        }
        // Participants view
        membersView?.text = (item.participants_count ?: 0).toString()

        // Show user info
        infoContainerView?.prepareForPremiumUser(owner)
        userInfoContainerView?.prepareForUser(owner)

        // Start date
        dateView?.text = item.start_at?.formatDateExtended()
    }
}
