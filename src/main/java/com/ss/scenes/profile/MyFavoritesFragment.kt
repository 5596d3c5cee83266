/*
 * Shows the signed-in user's favorites in a switchable list and a switch that sets whether those
 * favorites are public. localSettings is a working copy of the stored user settings. refreshData
 * replaces it with settings from the backend. refreshSettingsUI syncs the switch to it, and
 * flipping the switch calls updateSettings, which saves the change and rolls it back if the
 * request fails. initContents builds the list before the first switch sync.
 */
package com.ss.scenes.profile

import android.view.ViewGroup
import com.ss.R
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.extensions.alert
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.UserSettingsResponse
import com.ss.common.layout.DetailsSwitchView
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.rv.ItemsListWrapperView
import com.ss.scenes.base.rv.ItemsSorter
import com.ss.scenes.base.rv.SorterUtils
import com.ss.scenes.base.rv.widget.FavoriteItemsSwitchableRecyclerView
import com.ss.scenes.common.ItemsListFragment
import com.ss.scenes.common.model.ItemsListData
import com.ss.scenes.common.model.ItemsType
import com.suke.widget.SwitchButton

class MyFavoritesFragment : BaseMainFragment() {

    /**
     * Falls back to default-constructed settings when Pref holds none; updateSettings mutates this
     * object, and Pref.userSettings is pointed at it only after a successful save.
     */
    private var localSettings: UserSettingsResponse = (Pref.userSettings?.copy()) ?: UserSettingsResponse()

    /**
     * Each access looks the view up again and yields null when the fragment has no view, so
     * callers go through safe calls.
     */
    val rvMyFavorites: FavoriteItemsSwitchableRecyclerView? get() = view?.findViewById(R.id.rvMyFavorites)
    val myFavoritesSwitchView: DetailsSwitchView? get() = view?.findViewById(R.id.myFavoritesSwitchView)

    override fun getToolbarColor(): Int = R.color.ss_blue_really_dark
    override fun getLayoutRes(): Int = R.layout.fragment_my_favorites
    override fun getToolbarTitleRes(): Int? = R.string.navigation_my_favorites
    override fun inflateToolbar(toolbarContainer: ViewGroup): Boolean {
        inflateLayout(R.layout.toolbar_main_fragment_back_notifications, toolbarContainer)
        return true
    }

    override fun initContents() {
        initUI()
        refreshSettingsUI()
    }

    override fun refreshData() {
        showOrHideProgress(true)
        // A response without settings leaves localSettings, Pref and the switch unchanged;
        // progress is hidden on both the success and the error path.
        subscriptions.add(BackendManager.getUserInfo().subscribe({ resp ->
            showOrHideProgress(false)

            resp.settings?.let {
                localSettings = it
                Pref.userSettings = it
                refreshSettingsUI()
            }

        }, { t ->
            showOrHideProgress(false)
            t.printStackTrace()
            alert(t.localizedMessage)
        }))
    }

    private fun initUI() {
        // Throws if no user is stored, so this screen assumes a signed-in user.
        val user = Pref.user!!

        rvMyFavorites?.apply {
            // Sets the empty text and sorters for whichever section is selected; forceRefresh is
            // false for the first setup and true after a section swap, and is passed on as
            // isRefresh.
            val configureSubSection = { forceRefresh: Boolean ->

                val emptyResId = when (selectedSectionType) {
                    ItemsType.FavoriteRecordings -> R.string.items_list_no_favorite_recordings
                    ItemsType.FavoritePlaylists -> R.string.items_list_no_favorite_playlists
                    ItemsType.FavoriteArtists -> R.string.items_list_no_favorite_artists
                    ItemsType.FavoriteMembers -> R.string.items_list_no_favorite_members
                    ItemsType.FavoriteSongs -> R.string.items_list_no_favorite_songs
                    else -> R.string.items_list_none_yet
                }
                noItemsText = this@MyFavoritesFragment.context?.getString(emptyResId)

                // SORTING !!!
                val sorters: List<ItemsSorter>? = when (selectedSectionType) {
                    ItemsType.FavoriteRecordings -> SorterUtils.getFavoriteRecordingsSorters()
                    ItemsType.FavoritePlaylists -> SorterUtils.getDefaultPlaylistsSections()
                    ItemsType.FavoriteArtists -> SorterUtils.getFavoriteArtistsSorters()
                    ItemsType.FavoriteMembers -> SorterUtils.getFavoriteMembersSorters()
                    ItemsType.FavoriteSongs -> SorterUtils.getFavoriteSongsSorters()
                    else -> null
                }
                configureSorters(sorters, sorters?.firstOrNull()?.type, isRefresh = forceRefresh)
            }

            // Favorites
            isCurrentUser = true
            userId = user.id

            switchableMode = ItemsListWrapperView.SwitchableMode.DEFAULT_EXTENDED

            onSectionSwapped {
                configureSubSection.invoke(true)
            }
            // Runs once before start so the initial section already has its empty text and
            // sorters.
            configureSubSection.invoke(false)

            onSeeMoreClick {
                // With no section selected, the click does nothing.
                val seeMoreType = selectedSectionType ?: return@onSeeMoreClick
                // Hands over the current sorters and selection so the full list opens in the same
                // order, titled for example "screen name - section name".
                this@MyFavoritesFragment.rvInfo.activity.gotoFragment(
                        ItemsListFragment.newInstance(
                                ItemsListData(
                                        seeMoreType,
                                        sortersList = sortersList,
                                        selectedSorter = selectedSorter,
                                        title = "${user.screen_name} - ${seeMoreType.stringValue}",
                                        userId = user.id
                                ),
                                this@MyFavoritesFragment.rvInfo
                        )
                )
            }

            initRecyclerView(Constants.VERT)
            start(this@MyFavoritesFragment.rvInfo)
        }
    }

    private fun refreshSettingsUI() {

        myFavoritesSwitchView?.let { switch ->
            val checked = localSettings.public_favorites == true
            if (switch.isChecked != checked) {
                switch.isChecked = checked
            }
            switch.onCheckedChangeListener = SwitchButton.OnCheckedChangeListener { _, isChecked ->
                if (isChecked == localSettings.public_favorites) {
                    return@OnCheckedChangeListener
                }
                updateSettings(isChecked)
            }
        }
    }

    private fun updateSettings(publicFavorites: Boolean) {
        showOrHideProgress(true)

        // Set before the request so the saved object carries the new flag.
        localSettings.public_favorites = publicFavorites

        subscriptions.add(BackendManager.saveSettings(localSettings).subscribe({ resp ->
            showOrHideProgress(false)

            Pref.userSettings = localSettings

        }, { t ->
            showOrHideProgress(false)
            t.printStackTrace()
            alert(t.localizedMessage)

            // Restores the opposite value and redraws the switch; e.g. a failed attempt to make
            // favorites public sets the flag to false and unchecks the switch.
            localSettings.public_favorites = !publicFavorites
            refreshSettingsUI()
        }))
    }
}
