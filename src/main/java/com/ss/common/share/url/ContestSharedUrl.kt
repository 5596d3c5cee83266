/*
 * Sends links with a "contest" path segment to the contests screen, passing itemId as a raw
 * string.
 */
package com.ss.common.share.url

import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.contests.ContestsFragment

class ContestSharedUrl : SharedUrl("contest") {
  override fun provideFragment(): BaseMainFragment = ContestsFragment.newInstance(itemId)
}
