/*
 * Renders playlist rows in either a picker or a browsing list, choosing the layout from the kind
 * and orientation of the recycler view. bind fills up to four cover images, the title,
 * description, recording count and date, plus the selection icons. A tap has two meanings. In the
 * picker it changes the view's selection; elsewhere it opens the playlist player, or shows an
 * alert when the playlist has no recordings. The three-dots icon is routed to the shared
 * onDotsIconClick handler.
 */
package com.ss.scenes.base.rv.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.backend.api.PlaylistResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.count
import com.ss.common.extensions.formatDateExtended
import com.ss.common.extensions.inflate
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.rv.widget.PlaylistPickerRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.base.rv.widget.onDotsIconClick
import com.ss.scenes.playlists.PlaylistPlayerFragment

class PlaylistsDelegateAdapter(rv: _BaseRecyclerView<PlaylistResponse>) :
    _BaseDelegateAdapter<PlaylistResponse>(rv = rv) {
    inner class TurnsViewHolder(parent: ViewGroup) :
        _BaseTurnsViewHolder<PlaylistResponse>(
            parent.inflate(
                layoutRes
            )
        ) {
        override fun bind(item: PlaylistResponse) {
            val itemView = itemView
            // If either the view info or the recycler view is missing, binding stops here and the
            // recycled row keeps whatever the previous item showed.
            val rvInfo = rvInfo ?: return
            val rv = rv ?: return
            val title = itemView.findViewById<TextView>(R.id.playlistTitleView)
            val description = itemView.findViewById<TextView>(R.id.playlistSubtitleView)
            val descriptionTwo = itemView.findViewById<TextView>(R.id.playlistDescriptionView)
            val date = itemView.findViewById<TextView>(R.id.playlistDateView)
            val dotsIcon = itemView.findViewById<View>(R.id.dotsIconView)
            val selectedIcon = itemView.findViewById<View>(R.id.playlistSelectedIcon)
            val unSelectedIcon = itemView.findViewById<View>(R.id.playlistUnSelectedIcon)
            // Selection here uses equals (==), so an equal but different instance also counts as
            // selected.
            val isSelected = item == rv.selectedItem

            itemView.loadCover(item)
            title?.text = item.title
            descriptionTwo?.apply {
                text = item.description
                // Hidden when the description is null or blank, so the row collapses instead of
                // leaving an empty line.
                showOrHide(!text.isNullOrBlank())
            }
            // Missing stats or a missing recordings count are shown as 0, pluralised by count
            // through the given suffixes.
            description?.text = (item.stats?.recordings ?: 0).count(suffix = "Recording", pluralSuffix = "Recordings")
            date?.text = item.created_at?.formatDateExtended()
            selectedIcon?.showOrHide(isSelected)
            unSelectedIcon?.showOrHide(!isSelected)
            dotsIcon?.onClick { this@PlaylistsDelegateAdapter.onDotsIconClick(item, itemView) }
            // In the picker a tap only selects. Otherwise, for example, stats null gives 0
            // recordings, so the alert is shown instead of navigating, and 3 recordings opens
            // PlaylistPlayerFragment through the activity.
            itemView.onClick {
                if (rv is PlaylistPickerRecyclerView) {
                    rv.selectNewItem(item)
                } else {
                    if ((item.stats?.recordings ?: 0) > 0) {
                        rvInfo.activity.gotoFragment(
                            PlaylistPlayerFragment.newInstance(item)
                        )
                    } else {
                        alert("No recordings in the playlist")
                    }
                }
            }
        }

        private fun View.listOfViews(): List<ImageView> {
            // listOfNotNull drops cover views the current layout lacks, so the remaining views
            // take consecutive indices. A layout without the second view gives the third view
            // cover index 1.
            return listOfNotNull(
                findViewById<ImageView>(R.id.playlistCoverViewFirst),
                findViewById<ImageView>(R.id.playlistCoverViewSecond),
                findViewById<ImageView>(R.id.playlistCoverViewThird),
                findViewById<ImageView>(R.id.playlistCoverViewFourth)
            )
        }

        private fun View.loadCover(item: PlaylistResponse) {
            // View i gets the i-th cover URL or the placeholder. A cover list of two fills the
            // first two views and puts placeholders in the other two, and a null cover makes them
            // all placeholders.
            listOfViews().forEachIndexed { index, view ->
                val img = item.cover?.getOrNull(index)
                if (img != null) view.loadImg(img) else view.loadImg(R.drawable.placeholder_logo_small)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<PlaylistResponse> {
        return TurnsViewHolder(parent)
    }

    /**
     * Evaluated on each access, so it follows the current recycler view. Picker layout comes
     * first, then vertical. A null rv makes isVert() null, which falls to the large layout.
     */
    override val layoutRes: Int get() {
        return when (rv) {
            is PlaylistPickerRecyclerView -> R.layout.item_playlist_picker
            else -> when (rv?.isVert()) {
                true -> R.layout.item_playlist_vert
                else -> R.layout.item_playlist_large
            }
        }
    }
}
