/*
 * Fills the user share layout with the shared user's avatar, icons, title and info block, and
 * supplies the default share message. It supplies no share URL. The base class is given the
 * share_user string and the item_user_share layout. Each view is looked up by id, so a layout that
 * lacks an id just skips that step.
 */
package com.ss.common.share.items

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ss.R
import com.ss.common.backend.api.UserResponse
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.prepareForPremiumUser
import com.ss.common.extensions.prepareForUser
import com.ss.common.layout.SnapIconsView
import com.ss.scenes.base.rv.widget._BaseRecyclerView

class UserShareItem(item: UserResponse) : BaseShareItem<UserResponse>(item, R.string.share_user,
    R.layout.item_user_share) {

  override fun initItemInfo(viewGroup: ViewGroup, rvInfo: _BaseRecyclerView.RVInfo) {
    val avatarView: ImageView? = viewGroup.findViewById(R.id.avatarView)
    val snapIconsView: SnapIconsView? = viewGroup.findViewById(R.id.snapIconsView)
    val titleView: TextView? = viewGroup.findViewById(R.id.titleView)
    val userInfoContainerView: View? = viewGroup.findViewById(R.id.userInfoContainerView)
    avatarView?.loadImg(item.photo)
    snapIconsView?.setSnapicons(item.snapicons)
    titleView?.prepareForPremiumUser(item)
    // This call has no ?., so prepareForUser must accept a nullable View, and it gets null when
    // the container id is missing.
    userInfoContainerView.prepareForUser(item)
  }

  override fun provideDefaultShareMessage(): String {
    return "Check out ${item.screen_name}'s Profile on SingSnap! This is your one stop spot for entertainment!"
  }

  /**
   * A user share gets no URL from this item, only the message text.
   */
  override fun provideShareUrl(): String? = null
}
