/*
 * Shows an artist's profile: a collapsing header with photo, name, bio and song count, preview
 * lists of the artist's songs, duet songs and related artists, genre tags and a favorite toggle.
 * The fragment is built either from a full serialized artist or from a bare id, and every list and
 * request is keyed by artistId, which resolves from whichever was given. refreshData fetches the
 * artist again and replaces the cached object, then refills the header and favorite icon, and
 * separately loads the genres that back the tag row. Tag clicks map a position back into the
 * stored genre list, and app bar scrolling toggles a title in the collapsed toolbar.
 */
package com.ss.scenes.common

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import co.lujun.androidtagview.TagContainerLayout
import co.lujun.androidtagview.TagView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.appbar.AppBarLayout
import com.mcxiaoke.koi.ext.onClick
import com.ss.App
import com.ss.R
import com.ss.activities.main.search.showSearchPanel
import com.ss.common.Constants
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ArtistResponse
import com.ss.common.backend.api.GenreResponse
import com.ss.common.backend.api.SongResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.count
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.setupIcon
import com.ss.common.extensions.showOrHide
import com.ss.common.utils.FontsManager
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.rv.ItemsSorterType
import com.ss.scenes.base.rv.SorterUtils
import com.ss.scenes.base.rv.widget.ArtistDuetSongsRecyclerView
import com.ss.scenes.base.rv.widget.ArtistSongsRecyclerView
import com.ss.scenes.base.rv.widget.RelatedArtistsRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.common.model.ItemsListData
import com.ss.scenes.common.model.ItemsType

class ArtistProfileFragment : BaseMainFragment() {

    /**
     * Cached artist, filled lazily from the arguments and replaced wholesale when refreshData
     * receives the backend response.
     */
    var _artist: ArtistResponse? = null
    val artist: ArtistResponse?
        get() {
            if (_artist == null) {
                // The safe cast yields null when the arguments hold only an id, so this lookup
                // repeats on each access until refreshData sets _artist.
                _artist = arguments?.getSerializable(ARG_ARTIST) as? ArtistResponse
            }
            return _artist
        }

    private var _artistId: Int? = null
    val artistId: Int
        get() {
            if (_artistId == null) {
                // Prefers the id of the serialized artist and otherwise reads ARG_ARTIST_ID;
                // requireArguments throws if the fragment was created without arguments, and
                // Bundle.getInt returns 0 when the key is absent, e.g. newInstance(42) leaves
                // artist null and resolves 42 here.
                _artistId = artist?.id ?: requireArguments().getInt(ARG_ARTIST_ID)
            }
            // The assignment above always produces a non-null Int, so the !! cannot throw once it
            // has run.
            return _artistId!!
        }

    // Local vars
    private var genresItems: List<GenreResponse>? = null

    override fun getLayoutRes(): Int = R.layout.fragment_common_artist_profile

    // region UI
    val appbar: AppBarLayout?           get() = view?.findViewById(R.id.appbar)
    /**
     * Each view is looked up on every access and is null while the fragment has no view, so
     * callers that arrive after the view is gone do nothing.
     */
    val artistPhotoView: ImageView?     get() = view?.findViewById(R.id.artistPhotoView)
    val artistAvatarView: ImageView?    get() = view?.findViewById(R.id.artistAvatarView)
    val artistAboutContent: View?       get() = view?.findViewById(R.id.artistAboutContent)
    val artistAboutText: TextView?      get() = view?.findViewById(R.id.artistAboutText)

    val artistToolbarTitle: TextView?   get() = view?.findViewById(R.id.artistToolbarTitle)
    val expandedTitleView: TextView?    get() = view?.findViewById(R.id.expandedTitleView)
    val expandedSubtitleView: TextView? get() = view?.findViewById(R.id.expandedSubtitleView)

    val rvArtistSongs: ArtistSongsRecyclerView?             get() = view?.findViewById(R.id.rvArtistSongs)
    val rvArtistDuets: ArtistDuetSongsRecyclerView?         get() = view?.findViewById(R.id.rvArtistDuets)
    val rvRelatedArtists: RelatedArtistsRecyclerView?       get() = view?.findViewById(R.id.rvRelatedArtists)

    val artistGenresTags: TagContainerLayout?   get() = view?.findViewById(R.id.artistGenresTags)

    val artistSearchButton: View?   get() = view?.findViewById(R.id.artistSearchButton)
    val artistMenuButton: View?     get() = view?.findViewById(R.id.artistMenuButton)

    val artistFavoriteIcon: LottieAnimationView?   get() = view?.findViewById(R.id.artistFavoriteIcon)
    // endregion UI

    private var isToolbarTitleVisible: Boolean = false

    // Constants
    companion object {

        private const val ARG_ARTIST = "arg_artist"
        private const val ARG_ARTIST_ID = "arg_artist_id"

        /**
         * Passed to initRecyclerView for the two song previews and the related-artists preview
         * respectively.
         */
        const val SONG_COUNT = 5
        const val RELATED_ARTIST_COUNT = 3

        fun newInstance(artist: ArtistResponse, rvInfoInherited: _BaseRecyclerView.RVInfo): ArtistProfileFragment {
            return ArtistProfileFragment().apply {
                this.rvInfoInherited = rvInfoInherited
                arguments = Bundle(1).apply { putSerializable(ARG_ARTIST, artist) }
            }
        }

        fun newInstance(artistId: Int, rvInfoInherited: _BaseRecyclerView.RVInfo): ArtistProfileFragment {
            return ArtistProfileFragment().apply {
                this.rvInfoInherited = rvInfoInherited
                arguments = Bundle(1).apply { putSerializable(ARG_ARTIST_ID, artistId) }
            }
        }

        /**
         * Returns null when the song is null or carries neither an artist object nor an artist id;
         * a full artist wins over the id so the header can render before refreshData responds.
         */
        fun newInstanceFromSong(song: SongResponse?, rvInfoInherited: _BaseRecyclerView.RVInfo): ArtistProfileFragment? {
            val song_artist = song?.artist
            val artist_id = song?.artist_id

            return when {
                song_artist != null -> {
                    ArtistProfileFragment.newInstance(song_artist, rvInfoInherited)
                }

                artist_id != null -> {
                    ArtistProfileFragment.newInstance(artist_id, rvInfoInherited)
                }

                else -> {
                    null
                }
            }
        }

    }

    // region BaseFragment
    override fun inflateToolbar(toolbarContainer: ViewGroup): Boolean {
        // No toolbar
        return false
    }

    /**
     * Applies the initial hidden state of the collapsed title first, then tracks the app bar
     * offset to switch it.
     */
    override fun initActionBar() {
        initCollapsableActionBar()

        appbar?.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { p0, p1 ->
            onOffsetChanged(p0, p1)
        })
    }

    /**
     * initArtistInfo returns early when only an id was supplied, leaving the header to be filled
     * by refreshData.
     */
    override fun initContents() {
        initUI()
        initArtistInfo()
    }
    // endregion BaseFragment

    // region Initialization
    private fun initArtistInfo() {
        val artist = artist ?: return

        artistPhotoView?.loadImg(artist.photo)
        artistAvatarView?.loadImg(artist.photo)
        // The about section is hidden when the bio is null or blank.
        artistAboutContent?.showOrHide(!artist.bio.isNullOrBlank())
        artistAboutText?.text = artist.bio

        artistToolbarTitle?.text = artist.name?.toUpperCase()
        expandedTitleView?.text = artist.name

        // A missing stats object is shown as zero songs.
        expandedSubtitleView?.text = (artist.stats?.songs ?: 0).count(0, "Song", "Songs")
    }

    private fun initUI() {
        // Artist songs
        rvArtistSongs?.let { rv ->
            rv.itemId = artistId
            // Both song lists start sorted by popularity, using the same sorter set that the full
            // list receives on see-more.
            rv.configureSorters(SorterUtils.getArtistSongsSorters(), ItemsSorterType.POPULARITY)
            rv.initRecyclerView(Constants.VERT, 0, SONG_COUNT, false)
            rv.start(rvInfo)

            // Passes the preview's currently selected and special sorters, so the full list opens
            // with the ordering the user last chose here.
            rv.onSeeMoreClick {
                val rvInfo = this.rvInfo
                rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(
                    ItemsListData(
                        ItemsType.ArtistSongs,
                        SorterUtils.getArtistSongsSorters(),
                        rv.selectedSorter,
                        rv.specialSorter,
                        title = "${artist?.name} - ${ItemsType.ArtistSongs.stringValue}",
                        itemId = artistId
                    ),
                    rvInfo
                ))
            }
        }

        // Artist duet songs
        rvArtistDuets?.let { rv ->
            rv.itemId = artistId
            rv.configureSorters(SorterUtils.getArtistSongsSorters(), ItemsSorterType.POPULARITY)
            rv.initRecyclerView(Constants.VERT, 0, SONG_COUNT, false)
            rv.start(rvInfo)

            rv.onSeeMoreClick {
                val rvInfo = this.rvInfo
                rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(
                    ItemsListData(
                        ItemsType.ArtistDuetSongs,
                        SorterUtils.getArtistSongsSorters(),
                        rv.selectedSorter,
                        rv.specialSorter,
                        title = "${artist?.name} - ${ItemsType.ArtistDuetSongs.stringValue}",
                        itemId = artistId
                    ),
                    rvInfo
                ))
            }
        }

        // Related artists
        rvRelatedArtists?.let { rv ->
            rv.itemId = artistId
            // Related artists get no sorters, and the full list below is likewise built without
            // sorter arguments.
            rv.initRecyclerView(Constants.VERT, 0, RELATED_ARTIST_COUNT, false)
            rv.start(rvInfo)

            rv.onSeeMoreClick {
                val rvInfo = this.rvInfo
                rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(
                    ItemsListData(
                        ItemsType.RelatedArtists,
                        title = "${artist?.name} - ${ItemsType.RelatedArtists.stringValue}",
                        itemId = artistId
                    ),
                    rvInfo
                ))
            }
        }

        artistGenresTags?.let { tagGroup ->
            tagGroup.tagTypeface = FontsManager.boldFont.value

            // Re-applies any genres already loaded, covering the case where the response arrived
            // before this view was rebuilt; a null list is a no-op.
            initArtistGenres(genresItems)

            tagGroup.setOnTagClickListener(object: TagView.OnTagClickListener {

                // Only a plain tap navigates; long press, drag and cross clicks are ignored.
                override fun onTagClick(position: Int, text: String) = onGenreClick(position)
                override fun onTagLongClick(position: Int, text: String) = Unit
                override fun onSelectedTagDrag(position: Int, text: String) = Unit
                override fun onTagCrossClick(position: Int) = Unit

            })
        }

        artistSearchButton?.onClick {
            rvInfo.mainActivity.showSearchPanel(true, this)
        }

        artistMenuButton?.onClick {
            rvInfo.mainActivity.openNavigationMenu()
        }

        // Sets the icon from the current flag without animation; refreshData updates it again once
        // fresh data arrives.
        updateFavoriteButton(false)
        artistFavoriteIcon?.onClick {
            changeIsFavoriteForArtist()
        }
    }

    /**
     * Chooses unfavorite or favorite from the flag at tap time; with no artist loaded the flag
     * reads false, so a favorite request is sent. Only on success is the local flag flipped and
     * the icon animated, so a failed request leaves the icon untouched.
     */
    private fun changeIsFavoriteForArtist() {
        val currentState = artist?.favorited == true
        val action = if (currentState) BackendManager::unfavoriteArtist
                     else              BackendManager::favoriteArtist

        rvInfo.subscriptions.add(action(artistId).subscribe({ response ->

            artist?.let { it.favorited = !currentState }
            updateFavoriteButton(true)

        }, {
            it.printStackTrace()
            // The error alert is shown only while the fragment is still active; the stack trace is
            // printed in every case.
            if (isActive()) {
                alert(it.localizedMessage)
            }
        }))
    }

    private fun updateFavoriteButton(animated: Boolean) {
        artistFavoriteIcon?.setupIcon(artist?.favorited == true, animated)
    }

    private fun onGenreClick(position: Int) {
        genresItems?.let { cats ->
            if (position < cats.size) {
                val rvInfo = this.rvInfo
                rvInfo.activity.gotoFragment(GenreClickedFragment.newInstance(
                    rvInfo,
                    isForRecordings = false,
                    genre = cats[position]
                ))
            }
        }
    }
    // endregion Initialization

    // region Refresh methods
    override fun refreshData() {
        // Artist genres
        rvInfo.subscriptions.add(BackendManager.getArtistGenres(artistId)
                      .subscribe({
                          // Genre failures are only logged, leaving any previously shown tags in
                          // place.
                          initArtistGenres(it.data)
                      }, {
                          it.printStackTrace()
                      }))

        // Load artist data
        showOrHideProgress(true)
        // The artist request goes on the fragment's own subscriptions while the genre request
        // above uses rvInfo.subscriptions; the progress indicator is hidden on both success and
        // failure.
        subscriptions.add(BackendManager.getArtist(artistId).subscribe({ response ->
            _artist = response
            showOrHideProgress(false)
            initArtistInfo()
            // Refreshes the icon without animation because the state comes from the server, not
            // from a user tap.
            updateFavoriteButton(false)
        }, {
            showOrHideProgress(false)
            it.printStackTrace()
            if (isActive()) {
                alert(it.localizedMessage)
            }
        }))
    }
    // endregion Refresh methods

    // region Helpers
    private fun initArtistGenres(items: List<GenreResponse>?)
    {
        // The list is stored even when null, so onGenreClick ignores taps until a non-null list
        // arrives.
        genresItems = items
        items ?: return
        artistGenresTags?.apply {
            tags = items.map { it.name }
        }
    }

    /**
     * i is 0 when fully expanded and minus totalScrollRange when fully collapsed, so the sum below
     * is the distance still left to collapse, e.g. totalScrollRange 600 and i -550 give 50. The
     * title shows once that distance drops below the profile header height minus the action bar
     * height, and hides again once it rises back to that value or above.
     */
    private fun onOffsetChanged(appBarLayout: AppBarLayout?, i: Int)
    {
        if (activity == null || appBarLayout == null) {
            return
        }
        val collapsing = Math.abs(appBarLayout.totalScrollRange + i)
        val limitPadding = App.context.resources.getDimensionPixelOffset(R.dimen.height_actionbar)

        val intersection = App.context.resources.getDimensionPixelOffset(R.dimen.height_actionbar_artist_profile)

        if (collapsing < intersection - limitPadding) {
            // The flag makes the view update run only when the state changes rather than on every
            // scroll event.
            if (!isToolbarTitleVisible) {
                isToolbarTitleVisible = true
                initCollapsableActionBar()
            }
        } else if (isToolbarTitleVisible) {
            isToolbarTitleVisible = false
            initCollapsableActionBar()
        }
    }

    /**
     * The only place that maps isToolbarTitleVisible onto the title view, used both at start and
     * on each switch.
     */
    private fun initCollapsableActionBar() {
        artistToolbarTitle?.showOrHide(isToolbarTitleVisible)
    }
    // endregion Helpers

}// class
