/*
 * Sends links with a "playlist" path segment to the playlist player; a non-numeric id becomes
 * null.
 */
package com.ss.common.share.url

import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.playlists.PlaylistPlayerFragment

class PlaylistSharedUrl : SharedUrl("playlist") {
  override fun provideFragment(): BaseMainFragment? = PlaylistPlayerFragment.newInstance(itemId?.toIntOrNull())
}
