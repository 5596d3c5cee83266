/*
 * Sends links with a "thread" path segment to a message board thread; a non-numeric id is passed
 * as null.
 */
package com.ss.common.share.url

import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.messageboard.MessageBoardsFragment

class MbThreadSharedUrl : SharedUrl("thread") {
  override fun provideFragment(): BaseMainFragment =
      MessageBoardsFragment.newThreadInstance(itemId?.toIntOrNull())
}
