/*
 * Builds the Sing tab: it looks up eight list widgets in the fragment's layout, configures each
 * one's orientation, size and sorters, and starts loading them. All lists share one RVInfo object,
 * read once in initContents and kept by every see-more click handler. A see-more click opens a
 * full list or a genre screen and passes on the list's current sorter selection. The base RVInfo
 * gets the Sing-tab flag added in generateRVInfo.
 */
package com.ss.scenes.sing

import android.view.ViewGroup
import com.ss.R
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.api.GenreResponse
import com.ss.common.extensions.getStringFromApp
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.rv.ItemsSorterType
import com.ss.scenes.base.rv.SorterUtils
import com.ss.scenes.base.rv.widget.ArtistsSwitchableRecyclerView
import com.ss.scenes.base.rv.widget.DuetsRecyclerView
import com.ss.scenes.base.rv.widget.FavoriteSongsRecyclerView
import com.ss.scenes.base.rv.widget.FeaturedSongsRecyclerView
import com.ss.scenes.base.rv.widget.GenresRecyclerView
import com.ss.scenes.base.rv.widget.RecentSongsRecyclerView
import com.ss.scenes.base.rv.widget.SongsRecyclerView
import com.ss.scenes.base.rv.widget.TrendingSongsRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.common.GenreClickedFragment
import com.ss.scenes.common.ItemsListFragment
import com.ss.scenes.common.model.ItemsListData
import com.ss.scenes.common.model.ItemsType

class SingFragment : BaseMainFragment() {

    companion object {
        /**
         * TOP_COUNT is the item limit for the open-duets and duet-songs lists. ARTISTS_COUNT is
         * the limit for the artists list.
         */
        const val TOP_COUNT = 5
        const val ARTISTS_COUNT = 6
    }

    /**
     * Each getter runs findViewById again on every access and returns null while the fragment has
     * no view. Callers use ?. so a missing widget is simply skipped.
     */
    val rvTrendingSongs get() = view?.findViewById<TrendingSongsRecyclerView?>(R.id.rvTrendingSongs)
    val rvRecentlyRecordedSongs get() = view?.findViewById<RecentSongsRecyclerView?>(R.id.rvRecentlyRecordedSongs)
    val rvArtistsSwitchable get() = view?.findViewById<ArtistsSwitchableRecyclerView?>(R.id.rvArtistsSwitchable)
    val rvGenres get() = view?.findViewById<GenresRecyclerView?>(R.id.rvGenres)
    val rvFeaturedSongs get() = view?.findViewById<FeaturedSongsRecyclerView?>(R.id.rvFeaturedSongs)
    val rvFavoriteSongs get() = view?.findViewById<FavoriteSongsRecyclerView?>(R.id.rvFavoriteSongs)
    val rvOpenDuets get() = view?.findViewById<DuetsRecyclerView?>(R.id.rvOpenDuets)
    val rvDuets get() = view?.findViewById<SongsRecyclerView?>(R.id.rvDuets)

    override fun getLayoutRes() = R.layout.fragment_sing

    override fun getToolbarTitleRes() = R.string.sing

    override fun inflateToolbar(toolbarContainer: ViewGroup): Boolean {
        inflateLayout(R.layout.toolbar_main_fragment_notifications, toolbarContainer)
        return true
    }

    /**
     * listOfNotNull drops widgets that are missing from the layout, so this returns an empty list
     * when the view is null.
     */
    override fun getItemsContainersList() = listOfNotNull(
            rvTrendingSongs, rvRecentlyRecordedSongs, rvArtistsSwitchable,
            rvGenres, rvFeaturedSongs, rvFavoriteSongs, rvOpenDuets, rvDuets
    )

    override fun initContents() {
        // Reads rvInfo into a local once, so every list and every click lambda below uses the same
        // instance.
        val rvInfo = rvInfo
        // -------------------------- Songs -------------------------
        rvTrendingSongs?.apply {

            // songs
            onItemsFetchListener = getStopRefreshRvListener()
            initRecyclerView(Constants.HORZ, 0, Constants.LIMIT)
            start(rvInfo)

            // The trending full list is opened without a sorter list, unlike the other song lists.
            onSeeMoreClick {
                rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(ItemsListData(ItemsType.TrendingSongs, title = ItemsType.TrendingSongs.stringValue), rvInfo))
            }
        }

        // -------------------------- Songs -------------------------
        rvRecentlyRecordedSongs?.apply {

            // songs
            configureSorters(SorterUtils.getDefaultSorters(), ItemsSorterType.RECENT)
            initRecyclerView(Constants.HORZ, 0, Constants.LIMIT)
            start(rvInfo)

            // Passes the sorter the user picked in this row, so the full list opens with the same
            // ordering.
            onSeeMoreClick {
                // show activity screen here with default sorters
                rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(ItemsListData(ItemsType.RecentSongs, SorterUtils.getDefaultSongSeeMoreSorters(), selectedSorter = selectedSorter, title = ItemsType.RecentSongs.stringValue), rvInfo))
            }
        }

        // -------------------------- Artists -------------------------
        rvArtistsSwitchable?.apply {

            // artists
            configureSorters(SorterUtils.getDefaultSorters(), ItemsSorterType.POPULARITY)
            initRecyclerView(Constants.VERT, 0, ARTISTS_COUNT, false)
            start(rvInfo)

            onSeeMoreClick {
                // show activity screen here with default sorters
                val selectedSection = selectedSectionType ?: return@onSeeMoreClick
                rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(ItemsListData(selectedSection, SorterUtils.getArtistSeeMoreSorters(), selectedSorter = selectedSorter, title = selectedSection.stringValue), rvInfo))
            }
        }

        // -------------------------- Genres -------------------------
        rvGenres?.apply {

            // genres
            isSelectable = false
            isSongCountVisible = true
            initRecyclerView(Constants.HORZ)
            start(rvInfo)

            // Tapping a genre opens the genre screen for that genre.
            onItemsInteractionListener = object : _BaseRecyclerView.ItemsInteractionListener<GenreResponse> {
                override fun onItemSelected(item: GenreResponse) {
                    rvInfo.activity.gotoFragment(GenreClickedFragment.newInstance(rvInfo, false, item))
                }
            }

            // Opens the genre screen with the first loaded item. If the list is empty or that item
            // is not a GenreResponse, the screen gets null.
            onSeeMoreClick {
                // show genre screen with the first genre
                rvInfo.activity.gotoFragment(GenreClickedFragment.newInstance(rvInfo, false, items.firstOrNull() as? GenreResponse))
            }
        }

        // ------------------ Featured Songs ---------------------------
        rvFeaturedSongs?.apply {

            // songs
            configureSorters(SorterUtils.getDefaultSorters(), ItemsSorterType.RECENT)
            initRecyclerView(Constants.HORZ, 0, Constants.LIMIT)
            start(rvInfo)

            // Pref.user!! throws NullPointerException if no user is stored when the click happens.
            // The user id is read at click time, not at setup.
            onSeeMoreClick {
                // show activity screen here
                rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(ItemsListData(ItemsType.FeaturedSongs, SorterUtils.getDefaultSongSeeMoreSorters(), selectedSorter, specialSorter, title = ItemsType.FeaturedSongs.stringValue, userId = Pref.user!!.id), rvInfo))
            }
        }

        rvFavoriteSongs?.apply {

            // songs
            configureSorters(SorterUtils.getAlphabetSongsSorters(), ItemsSorterType.ALPHABETICAL_TITLE)
            // Here the user id is read while initContents runs, so Pref.user must already be set
            // or this line throws.
            initRecyclerView(Constants.HORZ, userId = Pref.user!!.id)
            start(rvInfo)

            // Uses the same alphabet sorter list as configureSorters above, so the full list
            // offers the same choices as this row.
            onSeeMoreClick {
                // show activity screen here
                rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(ItemsListData(ItemsType.FavoriteSongs, SorterUtils.getAlphabetSongsSorters(), selectedSorter, specialSorter, title = ItemsType.FavoriteSongs.stringValue, userId = Pref.user!!.id), rvInfo))
            }
        }

        // ------------------ Duets ---------------------------
        rvOpenDuets?.apply {

            // duets
            configureSorters(SorterUtils.getDefaultSorters(), ItemsSorterType.RECENT)
            isToSing = true
            initRecyclerView(Constants.VERT, 0, TOP_COUNT, false)
            start(rvInfo)

            // Opens the open-duets full list with the song-and-user sorters, along with the row's
            // selected and special sorters.
            onSeeMoreClick {
                // show activity screen here
                rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(ItemsListData(ItemsType.OpenDuetsSing, SorterUtils.getSongAndUserSeeMoreSorters(), selectedSorter, specialSorter, title = ItemsType.OpenDuetsSing.stringValue), rvInfo))
            }
        }

        // ---------------------- duet songs ------------------------
        rvDuets?.apply {

            // songs
            val duetQuery = "{\"duet\":1}"
            configureSorters(SorterUtils.getDefaultSorters(), ItemsSorterType.RECENT)
            initRecyclerView(Constants.VERT, 0, TOP_COUNT, false)
            // duetQuery is a JSON filter that goes to start here and again as the see-more query,
            // so both the short list and the full list show the same duet-only songs. The title
            // comes from a string resource because ItemsType.Songs is the generic song type.
            start(rvInfo, duetQuery)

            onSeeMoreClick {
                // show activity screen here
                rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(ItemsListData(ItemsType.Songs, SorterUtils.getDefaultSongSeeMoreSorters(), selectedSorter, specialSorter, query = duetQuery, title = getStringFromApp(R.string.duets)), rvInfo))
            }
        }
    }

    override fun generateRVInfo(): _BaseRecyclerView.RVInfo {
        return super.generateRVInfo().apply {
            // The bitwise or adds the FROM_SING_TAB bit and keeps every bit the base class set. If
            // the base flag already holds some bit, that bit and FROM_SING_TAB are both set
            // afterwards.
            flag = flag or Constants.FROM_SING_TAB
        }
    }
}
