/*
 * Describes a message-board thread for sharing: fills its title, reply count, cover, last update
 * date and owner into the given layout. Its share URL is always null, so the inherited
 * availability check returns false. The default message names the user held in Pref, not the
 * thread owner.
 */
package com.ss.common.share.items

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ss.R
import com.ss.common.Pref
import com.ss.common.backend.api.MbThreadResponse
import com.ss.common.extensions.formatDateExtended
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.prepareForPremiumUser
import com.ss.common.extensions.prepareForUser
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.rv.widget._BaseRecyclerView

class MbThreadShareItem(
        item: MbThreadResponse
) : BaseShareItem<MbThreadResponse>(
        item = item,
        titleRes = R.string.share_thread,
        layoutRes = R.layout.item_mb_thread_share
) {

    override fun provideShareUrl(): String? {
        return null
    }

    override fun provideDefaultShareMessage(): String {
        return "${Pref.user?.screen_name} thinks you might love to read what people are saying on the ${item.title} thread on SingSnap!"
    }

    override fun initItemInfo(viewGroup: ViewGroup, rvInfo: _BaseRecyclerView.RVInfo) {
        // These four views are used without null checks, unlike the owner views below, so the
        // layout must contain these ids.
        val titleView = viewGroup.findViewById<TextView>(R.id.threadTitleView)
        val subtitleView = viewGroup.findViewById<TextView>(R.id.threadSubtitleView)
        val imageView = viewGroup.findViewById<ImageView>(R.id.threadCoverView)
        val updateDateView = viewGroup.findViewById<TextView>(R.id.threadUpdateDateView)

        val infoContainerView = viewGroup.findViewById<View>(R.id.userContainer)
        val infoNameView = viewGroup.findViewById<TextView>(R.id.userNameView)
        val userInfoContainerView = viewGroup.findViewById<View>(R.id.userInfoContainerView)

        // Info
        titleView.text = item.title

        // A null reply count becomes 0, giving "0 replies".
        subtitleView.text = "" + (item.replies_count ?: 0) + " replies"

        imageView.loadImg(item.cover)

        updateDateView.text = item.updated_at?.formatDateExtended()

        val owner = item.user

        // The owner block is hidden when the thread has no user, but the name and info views below
        // are still handed the null owner.
        if (infoContainerView != null) {
            infoContainerView.showOrHide(owner != null)
        }

        // Show user info
        infoNameView?.prepareForPremiumUser(owner)
        userInfoContainerView?.prepareForUser(owner)
    }
}
