/*
 * Backs a user profile's tab pager with one lazily built fragment per visible tab. The adapter
 * keeps an ordered list of tab and Lazy pairs, and getItem, getCount, getPageTitle and
 * getItemPosition all read that list. generateTabsList builds the list in a fixed order and drops
 * the tabs hidden by the profile's settings or current-user status. Fragments are created only on
 * first access and receive rvInfo and the profile in their arguments. refreshData swaps in a new
 * UserResponse, refreshes the selected page, adds or removes the favorites and featured on tabs,
 * then rebuilds the list while reusing existing Lazy entries.
 */
package com.ss.scenes.user.pager

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import com.mcxiaoke.koi.log.logd
import com.ss.R
import com.ss.common.backend.api.UserResponse
import com.ss.common.extensions.getStringFromApp
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import java.io.Serializable

/**
 * userProfile is replaced by refreshData and read both when a fragment is first created and each
 * time getItem returns one; BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the current page reach
 * the resumed state.
 */
class UserProfilePagerAdapter(fm: FragmentManager, internal var userProfile: UserResponse, val rvInfo: _BaseRecyclerView.RVInfo) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Each tab carries the string resource used as its page title; neither generateTabsList nor
     * refreshData creates an entry for BADGES.
     */
    enum class UserProfileTab(val titleRes: Int) {
        PROFILE(R.string.user_tab_profile),
        RECORDING(R.string.user_tab_recordings),
        DUETS_AND_JAMS(R.string.user_tab_duets_and_jams),
        FEATURED_ON(R.string.user_tab_featured_on),
        INNER_CIRCLE(R.string.user_tab_inner_circle),
        BADGES(R.string.user_tab_badges),
        PLAYLISTS(R.string.user_tab_playlists),
        FANS(R.string.user_tab_fans),
        FAVORITES(R.string.user_tab_favorites);

        /**
         * Resolved through getStringFromApp on every read, not cached.
         */
        val stringValue: String
            get() = getStringFromApp(titleRes)
    }

    /**
     * Set only by pageSelected; refreshData refreshes the fragment at this index, so it must still
     * be below getCount or getItem throws.
     */
    private var lastSelectedPosition = 0

    /**
     * Index i here is pager position i. After generateTabsList this is the same list instance as
     * _tabFragmentsList, so edits made in refreshData are seen by createTab on the next rebuild.
     */
    private var tabFragmentsList: MutableList<Pair<UserProfileTab, Lazy<BaseUserProfileTabFragment>>>

    // Reuses an already created tab of this type, otherwise creates a lazily instantiated one
    private inline fun <reified T : BaseUserProfileTabFragment> createTab(tab: UserProfileTab): Pair<UserProfileTab, Lazy<BaseUserProfileTabFragment>> =
            _tabFragmentsList?.find { it.first == tab } ?: tab to lazy {
                // Runs only on the first read of value, so the fragment gets the userProfile
                // current at that moment; newInstance needs a public no-argument constructor.
                T::class.java.newInstance().also { fragment ->
                    fragment.rvInfoInherited = rvInfo
                    fragment.arguments = Bundle(1).apply {
                        putSerializable("arg_profile_user", userProfile as Serializable)
                    }
                }
            }

    /**
     * Null until the first build, so init gets fresh entries; the init block must stay below this
     * initializer, or this null assignment would run after it and discard the first list.
     */
    private var _tabFragmentsList: MutableList<Pair<UserProfileTab, Lazy<BaseUserProfileTabFragment>>>? = null

    /**
     * INNER_CIRCLE is removed for the current user, FAVORITES when public_favorites is false and
     * FEATURED_ON when featured_on is false; null settings or a null flag keep the tab, since only
     * an explicit false matches.
     */
    private fun generateTabsList(): MutableList<Pair<UserProfileTab, Lazy<BaseUserProfileTabFragment>>> {
        val _tabFragmentsList = mutableListOf<Pair<UserProfileTab, Lazy<BaseUserProfileTabFragment>>>(
                createTab<UserProfileTabProfileFragment>(UserProfileTab.PROFILE),
                createTab<UserProfileTabRecordingsFragment>(UserProfileTab.RECORDING),
                createTab<UserProfileTabDuetsAndJamsFragment>(UserProfileTab.DUETS_AND_JAMS),
                createTab<UserProfileTabFeaturedOnFragment>(UserProfileTab.FEATURED_ON),
                createTab<UserProfileTabInnerCircleFragment>(UserProfileTab.INNER_CIRCLE),
                createTab<UserProfileTabPlaylistsFragment>(UserProfileTab.PLAYLISTS),
                createTab<UserProfileTabFansFragment>(UserProfileTab.FANS),
                createTab<UserProfileTabFavoritesFragment>(UserProfileTab.FAVORITES)
        )

        fun by(userProfileTab: UserProfileTab): Boolean = _tabFragmentsList.removeAll { it.first == userProfileTab }

        if (userProfile.isCurrent())
            by(UserProfileTab.INNER_CIRCLE)

        if (userProfile.settings?.public_favorites == false)
            by(UserProfileTab.FAVORITES)
        if (userProfile.settings?.featured_on == false)
            by(UserProfileTab.FEATURED_ON)
        // Stored so the next build can reuse these exact pairs and any fragments they already
        // created.
        this._tabFragmentsList = _tabFragmentsList
        return _tabFragmentsList
    }

    /**
     * Forces the Lazy, creating the fragment on the first call, and pushes the current userProfile
     * into it every time, so an older fragment still sees the latest user; a negative position
     * fails with the list's own index error.
     */
    override fun getItem(position: Int): BaseUserProfileTabFragment {
        if (position >= tabFragmentsList.size) throw IllegalArgumentException();
        return tabFragmentsList[position].second.value.apply {
            user = userProfile
        }
    }

    /**
     * Only initialized entries are compared, so this lookup never creates fragments, and it
     * matches by identity; a fragment that refreshData moved reports its new index.
     */
    override fun getItemPosition(element: Any): Int {
        // A fragment that is no longer in the list is reported as POSITION_NONE.
        return tabFragmentsList.toList().indexOfFirst { it.second.isInitialized() && it.second.value === element }
                .takeIf { it >= 0 } ?: PagerAdapter.POSITION_NONE
    }

    override fun getCount(): Int {
        return tabFragmentsList.size
    }

    /**
     * The title is looked up at the given index, so it follows insertions and removals in the
     * list.
     */
    override fun getPageTitle(position: Int): String {
        if (position >= tabFragmentsList.size) throw IllegalArgumentException();
        return tabFragmentsList[position].first.stringValue
    }

    fun pageSelected(position: Int) {
        getItem(position).apply {
            user = userProfile
            refreshUserUI()
        }
        lastSelectedPosition = position
    }

    /**
     * Returns true when the favorites or featured on tab was added or removed. For example, if
     * public_favorites changes from false to true, FAVORITES is missing, is appended at index
     * size, and the call returns true.
     */
    fun refreshData(user: UserResponse): Boolean {
        this.userProfile = user;
        logd("refreshUserUI", "adapter refreshData user ${user.screen_name} ${user.stats?.recordings} " + "page ${lastSelectedPosition}")

        // The selected fragment is refreshed before any tab changes, at the index it had in the
        // old list.
        getItem(lastSelectedPosition).apply {
            this.user = userProfile
            refreshUserUI()
        }

        var favoriteTabUpdated = false
        var featuredOnTabUpdated = false

        val tab = UserProfileTab.FAVORITES
        // A null settings object or null flag counts as visible, the same as in generateTabsList.
        if (userProfile.settings?.public_favorites != false) {
            if (tabFragmentsList.firstOrNull { it.first == tab } == null) {
                // No anchor tab here, so the index is -1 and the tab is appended at the end
                val indexOfLastProfileTab = tabFragmentsList.indexOfFirst { it.first == null };
                val position = (indexOfLastProfileTab + 1).takeIf { it > 0 } ?: tabFragmentsList.size
                tabFragmentsList.add(position, tab to lazy {
                    logd("UserProfilePagerAdapter", "add ${tab.name}")
                    UserProfileTabFavoritesFragment::class.java.newInstance().also { fragment ->
                        fragment.rvInfoInherited = rvInfo
                        fragment.arguments = Bundle(1).apply {
                            putSerializable("arg_profile_user", userProfile as Serializable)
                        }
                    }
                })
                favoriteTabUpdated = true
            } else {
                logd("UserProfilePagerAdapter", "already added ${tab.name}")
            }
        } else {
            if (tabFragmentsList.find { it.first == tab } != null) {
                logd("UserProfilePagerAdapter", "removed ${tab.name}")
                favoriteTabUpdated = true
            } else {
                logd("UserProfilePagerAdapter", "already removed ${tab.name}")
            }
            tabFragmentsList.removeAll { it.first == tab }
        }
        // The pager learns about the favorites change before the featured on tab is handled.
        notifyDataSetChanged()

        val tab2 = UserProfileTab.FEATURED_ON

        // The featured on tab is placed right after the duets and jams tab
        if (userProfile.settings?.featured_on != false) {
            if (tabFragmentsList.firstOrNull { it.first == tab2 } == null) {
                // With PROFILE, RECORDING and DUETS_AND_JAMS first, the anchor is at index 2 and
                // FEATURED_ON goes to 3. Without the anchor, -1 + 1 = 0 fails takeIf and the tab
                // is appended.
                val indexOfTabBeforeTab2 = tabFragmentsList.indexOfFirst { it.first == UserProfileTab.DUETS_AND_JAMS };
                val position = (indexOfTabBeforeTab2 + 1).takeIf { it > 0 } ?: tabFragmentsList.size
                tabFragmentsList.add(position, tab2 to lazy {
                    logd("UserProfilePagerAdapter", "add ${tab2.name}")
                    UserProfileTabFeaturedOnFragment::class.java.newInstance().also { fragment ->
                        fragment.rvInfoInherited = rvInfo
                        fragment.arguments = Bundle(1).apply {
                            putSerializable("arg_profile_user", userProfile as Serializable)
                        }
                    }
                })
                featuredOnTabUpdated = true
            } else {
                logd("UserProfilePagerAdapter", "already added ${tab2.name}")
            }
        } else {
            if (tabFragmentsList.find { it.first == tab2 } != null) {
                logd("UserProfilePagerAdapter", "removed ${tab2.name}")
                featuredOnTabUpdated = true
            } else {
                logd("UserProfilePagerAdapter", "already removed ${tab2.name}")
            }
            tabFragmentsList.removeAll { it.first == tab2 }
        }

        notifyDataSetChanged()

        // Restores generateTabsList's fixed order and reapplies the INNER_CIRCLE rule; createTab
        // finds the pairs added above in the shared list, so their Lazy and any fragment already
        // created are kept.
        tabFragmentsList = generateTabsList()

        logd("favoriteTabUpdated", "favoriteTabUpdated $favoriteTabUpdated featuredOnTabUpdated $featuredOnTabUpdated")

        return favoriteTabUpdated || featuredOnTabUpdated
    }

    /**
     * Applies the add-or-remove steps from refreshData to any tab type T and returns false when
     * the tab was already in the requested state; with tabTypeBefore left null, nothing matches it
     * and an added tab is appended.
     */
    private inline fun <reified T : BaseUserProfileTabFragment> updateProfileTab(isAvailable: Boolean, tabType: UserProfileTab, tabTypeBefore: UserProfileTab? = null): Boolean {
        var updated = true

        // A newly available tab is placed right after tabTypeBefore, or appended when that is missing
        if (isAvailable) {
            if (tabFragmentsList.firstOrNull { it.first == tabType } == null) {
                val indexOfTabBeforeTab2 = tabFragmentsList.indexOfFirst { it.first == tabTypeBefore };
                // A found anchor always yields an index above zero; only a missing anchor gives 0,
                // which takeIf replaces with the list size.
                val position = (indexOfTabBeforeTab2 + 1).takeIf { it > 0 } ?: tabFragmentsList.size
                tabFragmentsList.add(position, tabType to lazy {
                    logd("UserProfilePagerAdapter", "add ${tabType.name}")
                    T::class.java.newInstance().also { fragment ->
                        fragment.rvInfoInherited = rvInfo
                        fragment.arguments = Bundle(1).apply {
                            putSerializable("arg_profile_user", userProfile as Serializable)
                        }
                    }
                })
            } else {
                updated = false
                logd("UserProfilePagerAdapter", "already added ${tabType.name}")
            }
        } else {
            if (tabFragmentsList.find { it.first == tabType } != null) {
                logd("UserProfilePagerAdapter", "removed ${tabType.name}")
            } else {
                updated = false
                logd("UserProfilePagerAdapter", "already removed ${tabType.name}")
            }
            tabFragmentsList.removeAll { it.first == tabType }
        }

        // Called even when updated is false.
        notifyDataSetChanged()

        return updated
    }

    /**
     * Runs after the property initializers above, so rvInfo and userProfile are set and
     * _tabFragmentsList is null when the first list is built.
     */
    init {
        tabFragmentsList = generateTabsList()
    }
}
