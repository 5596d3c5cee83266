/*
 * Shows the signed-in user's playlists in a section-switchable list, with a button that opens
 * playlist creation. Setup runs once from initContents. The list is bound to the user's id and
 * gets sorters for its current section. It gets them again on every section swap, and is then
 * started as a vertical list.
 */
package com.ss.scenes.playlists

import android.view.View
import android.view.ViewGroup
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.rv.ItemsSorter
import com.ss.scenes.base.rv.SorterUtils
import com.ss.scenes.base.rv.widget.PlaylistsSwitchableRecyclerView
import com.ss.scenes.common.model.ItemsType

class PlaylistsFragment : BaseMainFragment() {
    val playlistsCreateButton get() = view?.findViewById<View?>(R.id.playlistsCreateButton)
    val rvPlaylists get() = view?.findViewById<PlaylistsSwitchableRecyclerView?>(R.id.rvPlaylists)

    override fun getToolbarTitleRes() = R.string.navigation_my_playlists

    override fun getToolbarColor() = R.color.ss_blue_really_dark

    override fun inflateToolbar(toolbarContainer: ViewGroup): Boolean {
        inflateLayout(
            R.layout.toolbar_main_fragment_back_notifications,
            toolbarContainer)

        return true
    }

    override fun getLayoutRes() = R.layout.fragment_playlists


    override fun initContents() {
        initUI()
    }

    private fun initUI() {
        // Throws if no user is stored, so this screen can only run with a signed-in user.
        val user = Pref.user!!

        playlistsCreateButton?.onClick {
            // Navigation goes through the host activity held in rvInfo.
            rvInfo.activity.gotoFragment(CreatePlaylistFragment.newInstance())
        }

        rvPlaylists?.let {
            it.userId = user.id

            fun initSectionParams(updateNow: Boolean) {
                // Only the public, private and favorite playlist sections get the default playlist
                // sorters; any other section gets none.
                val sorters: List<ItemsSorter>? = when (it.selectedSectionType) {
                    ItemsType.PlaylistsPublic, ItemsType.PlaylistsPrivate, ItemsType.MyFavoritePlaylists -> {
                        SorterUtils.getDefaultPlaylistsSections()
                    }
                    else -> null
                }

                // The first sorter is preselected; with no sorters both the list and the selected
                // type are null.
                it.configureSorters(sorters, selectedSorterType = sorters?.firstOrNull()?.type)
            }

            // Sorter changes on a section swap or at setup never trigger a load here, so the first
            // load is left to start().
            it.onSectionSwapped { initSectionParams(updateNow = false) }
            initSectionParams(updateNow = false)

            it.initRecyclerView(Constants.VERT)
            it.start(rvInfo, hasFixedSize = false, withSilentRefresh = true)
        }
    }
}
