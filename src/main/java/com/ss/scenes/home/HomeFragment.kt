/*
 * Home screen fragment that fills five sections, each a list widget looked up from its layout.
 * initContents configures each present list (sorter, orientation, item limit), starts it with the
 * fragment's rvInfo, and makes its see-more action open an ItemsListFragment for the same item
 * type. getItemsContainersList hands the lists that exist to the base class. On creation the
 * fragment also asks the backend for a default latency for this device and stores it in Pref,
 * unless one is already saved.
 */
package com.ss.scenes.home

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.ss.R
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.extensions.getStringFromApp
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.rv.ItemsSorterType
import com.ss.scenes.base.rv.SorterUtils
import com.ss.scenes.base.rv.widget.AnnouncementsRecyclerView
import com.ss.scenes.base.rv.widget.FeaturedRecordingsRecyclerView
import com.ss.scenes.base.rv.widget.RecordingsRecyclerView
import com.ss.scenes.base.rv.widget.SnappeninsRecyclerView
import com.ss.scenes.base.rv.widget.SongsRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.common.ItemsListFragment
import com.ss.scenes.common.model.ItemsListData
import com.ss.scenes.common.model.ItemsType

class HomeFragment : BaseMainFragment() {

    override fun getLayoutRes() = R.layout.fragment_home

    override fun getToolbarColor() = R.color.ss_blue_really_dark

    /**
     * Each getter runs findViewById on every access and yields null while the fragment has no
     * view, which is why every use goes through ?.
     */
    val rvHomeSnappenins: SnappeninsRecyclerView? get() = view?.findViewById(R.id.rvHomeSnappenins)

    val rvRecentlyRecordings: RecordingsRecyclerView? get() = view?.findViewById(R.id.rvRecentlyRecordings)

    val rvNewReleasesSongs: SongsRecyclerView? get() = view?.findViewById(R.id.rvNewReleasesSongs)

    val rvFeaturedRecordings: FeaturedRecordingsRecyclerView? get() = view?.findViewById(R.id.rvFeaturedRecordings)

    val rvHomeAnnouncements: AnnouncementsRecyclerView? get() = view?.findViewById(R.id.rvHomeAnnouncements)

    /**
     * listOfNotNull drops any section missing from the current view, so the base class only
     * receives lists that exist.
     */
    override fun getItemsContainersList(): List<_BaseRecyclerView<*>> = listOfNotNull(
            rvHomeSnappenins,
            rvRecentlyRecordings,
            rvNewReleasesSongs,
            rvFeaturedRecordings,
            rvHomeAnnouncements
    )

    override fun inflateToolbar(toolbarContainer: ViewGroup): Boolean {
        inflateLayout(R.layout.toolbar_home, toolbarContainer)
        return true
    }

    override fun initContents() {
        // Inside the apply blocks, a local variable takes precedence over any list member named
        // rvInfo, so the unqualified start(rvInfo) in the announcements block gets this captured
        // value.
        val rvInfo = rvInfo

        rvHomeSnappenins?.apply {
            visibility = View.GONE
            // The section stays hidden until it has something to show
            onItemsFetchListener = object : _BaseRecyclerView.ItemsFetchListener {
                // The check reads the list's own items rather than itemsCount. The section becomes
                // visible once at least one item is present, and this listener never hides it
                // again.
                override fun onFetch(itemsCount: Int, fullyLoaded: Boolean) {
                    if (items.size > 0) {
                        visibility = View.VISIBLE
                    }
                }
            }
            initRecyclerView(Constants.HORZ, countLimit = Constants.LIMIT)
            start(this@HomeFragment.rvInfo)
            onSeeMoreClick {
                this@HomeFragment.rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(ItemsListData(itemsType = ItemsType.Snappenins,
                        title = ItemsType.Snappenins.stringValue), this@HomeFragment.rvInfo))
            }
        }

        rvRecentlyRecordings?.apply {
            isDetailedUI = true
            // Of the five sections, only this one gets the stop-refresh fetch listener.
            onItemsFetchListener = getStopRefreshRvListener()
            configureSorters(SorterUtils.getDefaultSorters(), ItemsSorterType.RECENT)
            initRecyclerView(Constants.HORZ, countLimit = Constants.LIMIT)
            start(this@HomeFragment.rvInfo)

            // selectedSorter is read when the click happens, so the full list opens with whichever
            // sorter the user picked here. It offers the user see-more sorter set instead of the
            // defaults.
            onSeeMoreClick {
                this@HomeFragment.rvInfo.activity.gotoFragment(
                        ItemsListFragment.newInstance(ItemsListData(itemsType = ItemsType.Recordings,
                                sortersList = SorterUtils.getDefaultUserSeeMoreSorters(),
                                selectedSorter = selectedSorter,
                                title = getStringFromApp(R.string.recently_recorded)
                        ), this@HomeFragment.rvInfo))
            }
        }

        rvNewReleasesSongs?.apply {
            configureSorters(SorterUtils.getDefaultSorters(), ItemsSorterType.RECENT)
            // This is the only section started without an item count limit.
            initRecyclerView(Constants.HORZ)
            start(this@HomeFragment.rvInfo)

            // specialSorter is passed along too, so the full list keeps the same special sorting.
            onSeeMoreClick {
                this@HomeFragment.rvInfo.activity.gotoFragment(
                        ItemsListFragment.newInstance(ItemsListData(itemsType = ItemsType.Songs,
                                sortersList = SorterUtils.getDefaultSorters(),
                                selectedSorter = selectedSorter,
                                specialSorter = specialSorter,
                                title = getStringFromApp(R.string.newreleases)
                        ), this@HomeFragment.rvInfo))
            }
        }

        rvFeaturedRecordings?.apply {
            isDetailedUI = true
            initRecyclerView(Constants.HORZ, countLimit = Constants.LIMIT)
            start(this@HomeFragment.rvInfo)
            onSeeMoreClick {
                this@HomeFragment.rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(ItemsListData(itemsType = ItemsType.FeaturedRecordings,
                        title = ItemsType.FeaturedRecordings.stringValue), this@HomeFragment.rvInfo))
            }
        }

        rvHomeAnnouncements?.apply {
            initRecyclerView(Constants.HORZ, 0, Constants.LIMIT, false)
            start(rvInfo)
            onSeeMoreClick {
                this@HomeFragment.rvInfo.activity.gotoFragment(ItemsListFragment.newInstance(ItemsListData(itemsType = ItemsType.Announcements,
                        title = ItemsType.Announcements.stringValue), this@HomeFragment.rvInfo))
            }
        }
    }

    /**
     * The latency check runs at creation, before any view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkDefaultLatency()
    }

    /**
     * The check returns early once a latency is stored. If the backend returns an empty list, Pref
     * stays null and the request repeats on the next creation.
     */
    private fun checkDefaultLatency() {
        if (Pref.defaultLatency != null) return

        // The device is identified by its manufacturer, build ID and Android release. The
        // subscription is added to the fragment's subscriptions set.
        subscriptions.add(BackendManager.getDefaultLatency(Build.MANUFACTURER, Build.ID, Build.VERSION.RELEASE)
                .subscribe({
                    // Only the first entry is kept; an empty response stores null.
                    Pref.defaultLatency = it.firstOrNull()
                    // recordSyncDefault is filled only while it is still 0. A response latency of
                    // 120 sets it to 120 when it is 0, but a stored 80 stays 80. An empty response
                    // writes 0 back.
                    if (Pref.recordSyncDefault == 0) {
                        Pref.recordSyncDefault = it.firstOrNull()?.latency ?: 0
                    }
                }, { it.printStackTrace() }))
    }

    override fun onDetach() {
        super.onDetach()
    }

    companion object {
        const val TOP_USERS_COUNT = 5
    }
}
