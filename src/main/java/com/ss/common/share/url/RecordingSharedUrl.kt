/*
 * Sends links with a "play" path segment to the player screen; the id becomes an Int or null.
 */
package com.ss.common.share.url

import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.player.PlayerFragment

class RecordingSharedUrl : SharedUrl("play") {
  override fun provideFragment(): BaseMainFragment? = PlayerFragment.newInstance(itemId?.toIntOrNull())
}
