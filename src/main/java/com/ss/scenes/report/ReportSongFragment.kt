/*
 * Fills the report screen's item area for a song, using the song search-result row layout. It sets
 * the duet, producer-label and free badges, the cover, the title, the artist and the explicit flag
 * from item, and it hides the icon container.
 */
package com.ss.scenes.report

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.ss.R
import com.ss.common.backend.api.SongResponse
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.showOrHide

class ReportSongFragment : BaseReportFragment<SongResponse>() {
	override val branchType: String
		get() = "songs"

	override val itemTitle: String
		get() = "Song"

	override val itemId: Int
		get() = item.id

	override fun inflateItemInfo(container: ViewGroup) {
		inflateLayout(R.layout.item_song_search_result, container)

		container.findViewById<View>(R.id.songDuetBadge).showOrHide(item.duet == true)

		val csView = container.findViewById<TextView>(R.id.songCsBadge)
		val producerLabel = item.producerLabel()
		// The label view gets true only for a non-empty label, but its text is set in every case.
		csView.showOrHide(!producerLabel.isNullOrEmpty())
		csView.text = producerLabel

		container.findViewById<View>(R.id.songFreeBadge).showOrHide(item.isFree)

		container.findViewById<ImageView>(R.id.avatarView).loadImg(item.photo)
		container.findViewById<TextView>(R.id.titleView).text = item.title
		// Prefers the flat artist_name and falls back to the nested artist's name.
		container.findViewById<TextView>(R.id.subtitleView).text = item.artist_name ?: item.artist?.name
		container.findViewById<View>(R.id.iconContainer).visibility = View.GONE
		container.findViewById<View>(R.id.explicitIconView).showOrHide(item.explicit == true)
	}
}
