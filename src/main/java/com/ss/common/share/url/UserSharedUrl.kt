/*
 * Sends links with a "user" path segment to a profile screen; the id becomes an Int or null.
 */
package com.ss.common.share.url

import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.user.UserProfileFragment

class UserSharedUrl : SharedUrl("user") {
  override fun provideFragment(): BaseMainFragment? = UserProfileFragment.newInstance(itemId?.toIntOrNull())
}
