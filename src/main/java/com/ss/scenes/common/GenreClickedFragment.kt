/*
 * Shows the items for one genre, with a horizontal list for picking the genre above a vertical
 * list of that genre's songs or recordings. The genre and the songs-or-recordings flag come from
 * the arguments set by newInstance. initContents sets up the genre list, puts one content list
 * into genresItemsContainer and then loads it. Picking another genre stores it in selGenre and
 * reloads that same content list through onGenreChanged.
 */
package com.ss.scenes.common

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.ss.R
import com.ss.common.Constants
import com.ss.common.backend.api.GenreResponse
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.rv.adapters.ViewType
import com.ss.scenes.base.rv.widget.GenreRecordingsRecyclerView
import com.ss.scenes.base.rv.widget.GenreSongsRecyclerView
import com.ss.scenes.base.rv.widget.GenresRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView

class GenreClickedFragment : BaseMainFragment() {


    /**
     * Read from the arguments on first access, then replaced when the user picks a genre. While it
     * is null, each read looks at the arguments again.
     */
    private var selGenre: GenreResponse? = null
        get() {
            if (field == null) {
                field = requireArguments().getSerializable(ARG_GENRE) as GenreResponse?
            }
            return field
        }

    /**
     * Defaults to false when the fragment has no arguments.
     */
    private val isForRecordings: Boolean by lazy {
        arguments?.getBoolean(ARG_IS_FOR_RECORDINGS) ?: false
    }

    override fun initContents() {
        rvGenres?.apply {
            this.selectedItem = selGenre
            isFullLoad = true
            isSelectable = true
            // Song counts are shown only in the songs variant.
            isSongCountVisible = !isForRecordings
            onItemsInteractionListener = object : _BaseRecyclerView.ItemsInteractionListener<GenreResponse> {
                override fun onItemSelected(item: GenreResponse) {
                    selGenre = item
                    onGenreChanged(true)
                }
            }

            initRecyclerView(Constants.HORZ)
            start(this@GenreClickedFragment.rvInfo)
        }

        // The content list must be in the container before onGenreChanged runs, because
        // onGenreChanged looks it up as the container's first child.
        inflateGenreItems()
        onGenreChanged(false)
    }

    private fun inflateGenreItems() {
        val context = context ?: return
        genresItemsContainer?.apply {
            // Clearing the container first keeps the new list at index 0, where onGenreChanged
            // expects to find it.
            removeAllViews()
            val rv: _BaseRecyclerView<*> = if (isForRecordings)
                GenreRecordingsRecyclerView(context)
            else
                GenreSongsRecyclerView(context)
            rv.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            rv.onItemsFetchListener = getStopRefreshRvListener()
            addView(rv)
        }
    }


    override fun getLayoutRes(): Int = R.layout.fragment_common_genre_clicked

    override fun getToolbarTitleRes() = R.string.genres

    val editUserSaveButton: View?
        get() = view?.findViewById(R.id.editUserSaveButton)

    val rvGenres: GenresRecyclerView?
        get() = view?.findViewById(R.id.rvGenres)

    val genresItemsContainer: ViewGroup?
        get() = view?.findViewById(R.id.genresItemsContainer)

    /**
     * Returns without doing anything if there is no selected genre or no content list. The list is
     * pointed at the selected genre's id, set up vertically and started again.
     */
    fun onGenreChanged(isRefresh: Boolean) {
        val selGenre = selGenre ?: return
        val rv = genresItemsContainer?.getChildAt(0) as? _BaseRecyclerView<*> ?: return
        rv.itemId = selGenre.id
        // Only a user selection clears fullyLoaded. The first load from initContents leaves the
        // flag as it is.
        if (isRefresh)
            rv.viewModel?.fullyLoaded = false
        rv.initRecyclerView(Constants.VERT)
        rv.start(rvInfo)
    }

    companion object {
        const val ARG_GENRE = "arg_genre"
        const val ARG_IS_FOR_RECORDINGS = "arg_is_for_recordings"

        fun newInstance(
                rvInfoInherited: _BaseRecyclerView.RVInfo,
                isForRecordings: Boolean,
                genre: GenreResponse? = null
        ) =
            GenreClickedFragment().apply {
                this.rvInfoInherited = rvInfoInherited

                // The capacity of 2 matches the two keys stored here; the genre may be null.
                this.arguments = Bundle(2).apply {
                    putSerializable(ARG_GENRE, genre)
                    putSerializable(ARG_IS_FOR_RECORDINGS, isForRecordings)
                }
            }
    }
}
