/*
 * Reuses the playlists list but shows only its local items once, never requesting a backend page;
 * fullyLoaded blocks repeated adds.
 */
package com.ss.scenes.base.rv.widget

import android.content.Context
import android.util.AttributeSet

class SinglePlaylistRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    PlaylistsRecyclerView(context, attrs, defStyleAttr) {

    override fun reqFunc() {
        if (fullyLoaded) return

        fullyLoaded = true
        localItems?.let { items -> adapter?.addItems(items) }
    }
}
