/*
 * Binds genre responses into rows of a GenresRecyclerView, picking a compact or a large horizontal
 * layout from the list's container flags. Each bind fills the title, a song-count subtitle and an
 * image, and dims unselected rows when the list is selectable. Taps go back to the list's
 * selectNewItem, so the selection lives on the list rather than in the holder.
 */
package com.ss.scenes.base.rv.adapters

import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.makeramen.roundedimageview.RoundedImageView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.backend.api.GenreResponse
import com.ss.common.extensions.count
import com.ss.common.extensions.inflate
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.rv.widget.GenresRecyclerView

class GenresDelegateAdapter(rv: GenresRecyclerView) : _BaseDelegateAdapter<GenreResponse>(rv = rv) {

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<GenreResponse> {
        return TurnsViewHolder(parent)
    }

    /**
     * The layout comes from layoutRes when the holder is created, so changing the list's container
     * flags only affects holders created after that.
     */
    inner class TurnsViewHolder(parent: ViewGroup) : _BaseTurnsViewHolder<GenreResponse>(view = parent.inflate(layoutId = layoutRes)) {
        override fun bind(item: GenreResponse) {
            with(itemView) {
                val rv2 = rv as GenresRecyclerView

                val titleView = findViewById<AppCompatTextView>(R.id.titleView)
                val subtitleView = findViewById<AppCompatTextView>(R.id.subtitleView)
                val imageView = findViewById<RoundedImageView>(R.id.imageView)

                titleView?.text = item.name
                // songs_count is preferred and stats.songs is only a fallback; when both are null
                // the subtitle is hidden on the next line.
                val subtitleCount = item.songs_count ?: item.stats?.songs
                subtitleView?.text = subtitleCount?.count(suffix = "Song", pluralSuffix = "Songs")
                // The count text is set even when the subtitle is hidden, because visibility also
                // depends on the list's isSongCountVisible flag.
                subtitleView?.showOrHide(isVisible = subtitleCount != null && rv2.isSongCountVisible)
                imageView.loadImg(imageUrl = item.photo)

                // Dim items that are not the current selection when selection is enabled
                val selectedItem = rv2.selectedItem
                // Example: with isSelectable true and item 5 selected, item 5 draws at alpha 1 and
                // every other item at 0.3. With isSelectable false, every item stays at 1 whatever
                // is selected.
                imageView.alpha = when {
                    selectedItem == null || selectedItem.id != item.id -> if (rv2.isSelectable) 0.3f else 1f
                    else -> 1f
                }

                onClick {
                    rv2.selectNewItem(item)
                }
            }
        }
    }

    /**
     * Search-result and items-list containers share the compact layout, and every other list gets
     * the large horizontal one.
     */
    override val layoutRes: Int get() = if (rv!!.isSearchResultContainer || rv!!.isItemsListContainer) R.layout.item_genre_search_result else R.layout.item_genre_large_horz
}
