/*
 * Describes a playlist for sharing: fills up to four cover slots, the title, an optional
 * description, the recording count and the creation date into the given layout. Its share URL is
 * always null, so the inherited availability check returns false. Every lookup is null-checked, so
 * a layout lacking any of these ids still binds the rest.
 */
package com.ss.common.share.items

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ss.R
import com.ss.common.backend.api.PlaylistResponse
import com.ss.common.extensions.count
import com.ss.common.extensions.formatDateExtended
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.rv.widget._BaseRecyclerView

class PlaylistShareItem(
        item: PlaylistResponse
) : BaseShareItem<PlaylistResponse>(
        item = item,
        titleRes = R.string.share_playlist,
        layoutRes = R.layout.item_playlist_share
) {

    override fun provideShareUrl(): String? {
        return null
    }

    override fun provideDefaultShareMessage(): String {
        return "Feel the groove! ${item.user?.screen_name} created a playlist that I think you would love!"
    }

    override fun initItemInfo(viewGroup: ViewGroup, rvInfo: _BaseRecyclerView.RVInfo) {
        val titleView = viewGroup.findViewById<TextView>(R.id.playlistTitleView)
        val subtitleView = viewGroup.findViewById<TextView>(R.id.playlistSubtitleView)
        val descView = viewGroup.findViewById<TextView>(R.id.playlistDescriptionView)
        val dateView = viewGroup.findViewById<TextView>(R.id.playlistDateView)

        // Covers
        loadCover(item, viewGroup)
        // Title
        titleView?.text = item.title
        // Description
        descView?.let {
            val description = item.description
            it.text = description
            // The description view is hidden when the text is null, empty or only whitespace.
            it.showOrHide(!description.isNullOrBlank())
        }
        // Recordings count
        subtitleView?.let {
            // A missing stats object or recordings value counts as 0.
            val recordingsCount: Int = item.stats?.recordings ?: 0
            it.text = recordingsCount.count(suffix = "Recording", pluralSuffix = "Recordings")
        }

        // Creation date
        dateView?.text = item.created_at?.formatDateExtended()
    }

    // Fills each cover slot with the matching cover url, or a placeholder when there is none
    private fun loadCover(item: PlaylistResponse, viewGroup: ViewGroup) {
        // listOfNotNull drops slots absent from the layout, so indexes shift: if only the second
        // and fourth views exist, they take cover urls 0 and 1.
        val covers = listOfNotNull(
                viewGroup.findViewById<ImageView>(R.id.playlistCoverViewFirst),
                viewGroup.findViewById<ImageView>(R.id.playlistCoverViewSecond),
                viewGroup.findViewById<ImageView>(R.id.playlistCoverViewThird),
                viewGroup.findViewById<ImageView>(R.id.playlistCoverViewFourth)
        )

        // getOrNull returns null past the end or for a null list, so with two urls and four slots,
        // slots 2 and 3 show the placeholder.
        covers.forEachIndexed { index, view ->
            val url = item.cover?.getOrNull(index)
            if (url != null) {
                view.loadImg(url)
            } else {
                view.loadImg(R.drawable.placeholder_logo_small)
            }
        }
    }
}
