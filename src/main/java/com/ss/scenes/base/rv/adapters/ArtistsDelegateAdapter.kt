/*
 * Binds artist items into any of several recycler lists, each showing a name, avatar, song count
 * and an optional menu icon. The layout comes from the host list: favourites, search results and
 * item lists share one compact row, and other lists use a large card when horizontal or a small
 * one otherwise. Binding needs both the list and its rvInfo. The menu icon hands the item to the
 * shared dots-click handler, and tapping the row opens the artist's profile.
 */
package com.ss.scenes.base.rv.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.backend.api.ArtistResponse
import com.ss.common.extensions.count
import com.ss.common.extensions.inflate
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.rv.widget.FavoriteItemsSwitchableRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.base.rv.widget.onDotsIconClick
import com.ss.scenes.common.ArtistProfileFragment

class ArtistsDelegateAdapter(rv: _BaseRecyclerView<ArtistResponse>) : _BaseDelegateAdapter<ArtistResponse>(rv) {

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<ArtistResponse> = TurnsViewHolder(parent)
    /**
     * The type check comes first, so a favourites list picks the search-result layout before rv is
     * unwrapped. Any other list needs a non-null rv.
     */
    override val layoutRes get() = if (rv is FavoriteItemsSwitchableRecyclerView || rv!!.isSearchResultContainer || rv!!.isItemsListContainer) R.layout.item_artist_search_result else (if (rv!!.isHorz()) R.layout.item_artist_large else R.layout.item_artist_small)

    inner class TurnsViewHolder(parent: ViewGroup) : _BaseTurnsViewHolder<ArtistResponse>(parent.inflate(layoutRes)) {
        override fun bind(item: ArtistResponse) {
            rv?.apply {
                // Without rvInfo the whole bind is skipped and no view is set. The local name
                // shadows the adapter's property for the rest of the block.
                val rvInfo = this@ArtistsDelegateAdapter.rvInfo ?: return@apply
                // Every view is looked up as nullable because the three layouts differ, and each
                // one is set only where it exists.
                val artistNameView = itemView.findViewById<TextView?>(R.id.artistNameView)
                val avatarView = itemView.findViewById<ImageView?>(R.id.avatarView)
                val artistRecordingsCountView = itemView.findViewById<TextView?>(R.id.artistRecordingsCountView)
                val dotsIconView = itemView.findViewById<View?>(R.id.dotsIconView)

                artistNameView?.text = item.name
                avatarView?.loadImg(item.photo)
                artistRecordingsCountView?.apply {
                    // Missing stats count as 0 songs, and count picks the singular or plural word
                    // from that number.
                    text = (item.stats?.songs ?: 0).count(suffix = "Song", pluralSuffix = "Songs")
                }
                dotsIconView?.apply {
                    // The icon is shown only where the list allows the three-dots button, but its
                    // listener is set in both cases.
                    showOrHide(hasThreeDotsButton)
                    onClick {
                        this@ArtistsDelegateAdapter.onDotsIconClick(item, itemView)
                    }
                }
                // Each bind sets a new listener in place of the old one, so a recycled row opens
                // the artist it now shows.
                itemView.onClick {
                    rvInfo.activity.gotoFragment(ArtistProfileFragment.newInstance(item, rvInfo));
                }
            }
        }
    }

}
