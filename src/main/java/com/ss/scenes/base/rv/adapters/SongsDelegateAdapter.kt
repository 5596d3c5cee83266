/*
 * Turns each SongResponse into a row of a _BaseRecyclerView, picking the row layout from the
 * list's container flags. The view holder fills the badges, image, title and artist, then wires
 * the artist, three-dots and row clicks. Search and items-list rows get a sing or listen icon.
 * Vertical rows also get that icon plus, in a FavoriteSongsRecyclerView, favorite toggles that
 * call BackendManager and refresh the row. A row tap goes to the companion clickSong, which opens
 * either a recordings list or the recorder screen.
 */
package com.ss.scenes.base.rv.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.ext.onLongClick
import com.ss.R
import com.ss.activities.main.RecorderActivity
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.SongResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.inflate
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.rv.widget.FavoriteSongsRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.base.rv.widget.onDotsIconClick
import com.ss.scenes.common.ArtistProfileFragment
import com.ss.scenes.common.ItemsListFragment
import com.ss.scenes.common.model.ItemsListData
import com.ss.scenes.common.model.ItemsType

class SongsDelegateAdapter(
        rv: _BaseRecyclerView<SongResponse>
) : _BaseDelegateAdapter<SongResponse>(rv) {

    /**
     * Search and items-list containers are checked first, so a horizontal search container still
     * gets item_song_search_result. The getter is read while a holder is constructed, so rv must
     * be set by then or the !! throws.
     */
    override val layoutRes: Int
        get() = when {
            rv!!.isSearchResultContainer ||
            rv!!.isItemsListContainer    -> R.layout.item_song_search_result
            rv!!.isHorz()                  -> R.layout.item_song_large_dark
            else                         -> R.layout.item_song_small
        }

    override fun onCreateViewHolder(parent: ViewGroup)
            = TurnsViewHolder(parent)

    /**
     * The layout is inflated once, when the holder is built, so a holder keeps the layout chosen
     * at that moment.
     */
    inner class TurnsViewHolder(parent: ViewGroup) : _BaseTurnsViewHolder<SongResponse>(parent.inflate(layoutRes)) {

        override fun bind(item: SongResponse) {
            val adapter = this@SongsDelegateAdapter
            // If the adapter has lost either rv or rvInfo, bind returns early and the row keeps
            // whatever it showed before.
            val rv = adapter.rv ?: return
            val rvInfo = adapter.rvInfo ?: return

            with (itemView) {
                val duetBadge = findViewById<View>(R.id.songDuetBadge)
                // duet is nullable, so null hides the badge just as false does.
                duetBadge.showOrHide(item.duet == true)

                val csBadge = findViewById<TextView>(R.id.songCsBadge)
                val producerLabel = item.producerLabel()
                // The badge is hidden when the label is null or empty, and its text is set either
                // way.
                csBadge.showOrHide(!producerLabel.isNullOrEmpty())
                csBadge.text = producerLabel

                val freeBadge = findViewById<View>(R.id.songFreeBadge)
                freeBadge.showOrHide(item.isFree)

                val avatarView = findViewById<ImageView>(R.id.avatarView)
                avatarView.loadImg(item.photo)

                findViewById<TextView>(R.id.titleView).text = item.title

                findViewById<TextView>(R.id.subtitleView).apply {
                    // The flat artist_name wins; the nested artist name is the fallback, and the
                    // text is null when both are missing.
                    text = item.artist_name ?: item.artist?.name
                    onClick {
                        // Tapping an artist while already on an artist profile does nothing.
                        // Otherwise a null fragment from newInstanceFromSong shows an alert
                        // instead of navigating.
                        if (rvInfo.activity.foregroundFragment() !is ArtistProfileFragment) {
                            ArtistProfileFragment.newInstanceFromSong(item, rvInfo)?.let {
                                rvInfo.activity.gotoFragment(it)
                            } ?:
                                alert("No artist info")
                        }
                    }
                }

                val explicitIconView = findViewById<View>(R.id.explicitIconView)
                explicitIconView.showOrHide(item.explicit == true)

                val dotsIconView = findViewById<View>(R.id.dotsIconView)
                // Not every layout has the dots icon, so the safe call skips it when findViewById
                // returns null.
                dotsIconView?.apply {
                    showOrHide(rv.hasThreeDotsButton)
                    onClick {
                        adapter.onDotsIconClick(item, itemView)
                    }
                }

                // When the layout has no dots icon but the list wants the menu, a long press on
                // the row opens it instead. Returning true consumes the long press.
                if (dotsIconView == null && rv.hasThreeDotsButton)
                    itemView.onLongClick {
                        adapter.onDotsIconClick(item, itemView)
                        true
                    }

                itemView.setOnClickListener {
                    clickSong(rvInfo, rv, item)
                }

                when {
                    // Search and items-list containers take precedence; vertical lists get extra
                    // setup, and every other list gets none.
                    rv.isSearchResultContainer ||
                    rv.isItemsListContainer -> initSearchResult(item)
                    rv.isVert()               -> initVertical(item)
                    else                    -> Unit
                }
            }
        }

        // A null rvInfo counts as not coming from the listen tab, so the sing icon shows.
        private fun initSearchResult(item: SongResponse) = with (itemView) {
            val adapter = this@SongsDelegateAdapter

            val sing = findViewById<View>(R.id.songIconSing)
            val listen = findViewById<View>(R.id.songIconListen)

            val rvInfo2 = adapter.rvInfo
            if (rvInfo2 != null && rvInfo2.isFromListenTab) {
                sing?.visibility = View.GONE
                listen?.visibility = View.VISIBLE
            } else {
                sing?.visibility = View.VISIBLE
                listen?.visibility = View.GONE
            }
        }

        private fun initVertical(item: SongResponse) = with (itemView) {
            val adapter = this@SongsDelegateAdapter

            val sing = findViewById<View>(R.id.songIconSing)
            val listen = findViewById<View>(R.id.songIconListen)
            val fav = findViewById<View>(R.id.favView)
            val unfav = findViewById<View>(R.id.unfavView)

            // Listen tab shows only the listen icon, the open-duets tab shows neither icon, and
            // all other tabs show only the sing icon.
            if (adapter.rvInfo?.isFromListenTab == true) {
                sing?.visibility = View.GONE
                listen?.visibility = View.VISIBLE
            } else if (adapter.rvInfo?.isFromOpenDuetsTab == true) {
                sing?.visibility = View.GONE
                listen?.visibility = View.GONE
            } else {
                sing?.visibility = View.VISIBLE
                listen?.visibility = View.GONE
            }

            // Favorite toggles appear only in a FavoriteSongsRecyclerView; every other vertical
            // list hides both.
            if (adapter.rv is FavoriteSongsRecyclerView) {
                // A null favorited is treated as not favorited, so the fav button shows.
                if (item.favorited == true) {
                    fav?.visibility = View.GONE
                    unfav?.visibility = View.VISIBLE
                } else {
                    fav?.visibility = View.VISIBLE
                    unfav?.visibility = View.GONE
                }

                // Progress is turned on before the request and off in both the success and the
                // error callback. The subscription goes into rvInfo.subscriptions alongside the
                // list's others.
                fav?.onClick {
                    adapter.rvInfo?.activity?.showOrHideProgress(true)
                    adapter.rvInfo?.subscriptions?.add(
                        BackendManager.favoriteSong(item.id).subscribe({
                            adapter.rvInfo!!.activity.showOrHideProgress(false)
                            item.favorited = true
                            // When the list belongs to the signed-in user, the song is removed
                            // from it; otherwise the row is redrawn in place with the new flag.
                            if (Pref.user != null && adapter.rv!!.userId == Pref.user!!.id) {
                                adapter.rv!!.removeItem(item)
                            } else {
                                adapter.rv!!.updateItem(item, item)
                            }
                        }, {
                            adapter.rvInfo!!.activity.showOrHideProgress(false)
                            it.printStackTrace()
                            alert(it.localizedMessage)
                        })
                    )
                }
                // Mirrors the fav handler, but clears favorited and shows a fixed string resource
                // on error.
                unfav?.setOnClickListener {
                    adapter.rvInfo?.activity?.showOrHideProgress(true)
                    adapter.rvInfo?.subscriptions?.add(
                        BackendManager.unfavoriteSong(item.id).subscribe({
                            adapter.rvInfo!!.activity.showOrHideProgress(false)
                            item.favorited = false
                            if (Pref.user != null && adapter.rv!!.userId == Pref.user!!.id) {
                                adapter.rv!!.removeItem(item)
                            } else {
                                adapter.rv!!.updateItem(item, item)
                            }
                        }, {
                            adapter.rvInfo!!.activity.showOrHideProgress(false)
                            it.printStackTrace()
                            alert(R.string.failed_remove_from_favourites)
                        })
                    )
                }
            } else {
                fav?.visibility = View.GONE
                unfav?.visibility = View.GONE
            }
        }
    }

    companion object {

        /**
         * From the listen tab this opens a recordings list filtered by a JSON query. For example,
         * song id 42 titled "X" by "Y" gives the query {"song_id":42} and the title "X - Y". Any
         * other tab opens RecorderActivity for the song.
         */
        fun clickSong(rvInfo: _BaseRecyclerView.RVInfo, rv: _BaseRecyclerView<*>, song: SongResponse) {
            if (rvInfo.isFromListenTab) {
                rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(ItemsListData(
                        ItemsType.Recordings,
                        query = "{\"song_id\":${song.id}}",
                        title = "${song.title} - ${song.artist_name ?: song.artist?.name}"
                ), rvInfo))
            } else {
                rvInfo.activity.gotoActivity(
                        RecorderActivity.newInstance(rvInfo.activity, song)
                )
            }
        }
    }
}
