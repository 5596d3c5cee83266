/*
 * Shows the logged-in user's own recordings in a sortable, privacy-filterable list, with a quota
 * banner for non-premium users. initContents sets up the list and then draws the banner from the
 * cached Pref.user. refreshData fetches fresh user info, replaces Pref.user and redraws the
 * banner. Deleting a recording triggers that refresh for non-premium users. A notification that
 * opens a recording reloads the list when it is scrolled near the top.
 */
package com.ss.scenes.profile

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.R
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.QueryFilterType
import com.ss.common.backend.api.RecordingPrivacyQueryFilterType
import com.ss.common.backend.api.RecordingResponse
import com.ss.common.extensions.showOrHide
import com.ss.common.extensions.snap
import com.ss.common.utils.NotificationAction
import com.ss.common.utils.NotificationActionType
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.NotificationsListenerFragment
import com.ss.scenes.base.RecordingsListenerFragment
import com.ss.scenes.base.rv.ItemsSorterType
import com.ss.scenes.base.rv.SorterUtils
import com.ss.scenes.base.rv.widget.RecordingsRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.payment.ShopCategoryType
import com.ss.scenes.payment.ShopFragment

class MyRecordingsFragment : BaseMainFragment(), RecordingsListenerFragment, NotificationsListenerFragment {
    /**
     * Each view getter looks its view up again on every access and yields null while the fragment
     * has no view, so callers use safe calls.
     */
    val rvMyRecordings: RecordingsRecyclerView? get() = view?.findViewById(R.id.rvMyRecordings)
    val myRecordingsLimitContainer: View? get() = view?.findViewById(R.id.myRecordingsLimitContainer)
    val myRecordingsLimitTextView: TextView? get() = view?.findViewById(R.id.myRecordingsLimitTextView)
    val myRecordingsLimitInfoView: TextView? get() = view?.findViewById(R.id.myRecordingsLimitInfoView)
    val myRecordingsLimitUpdate: View? get() = view?.findViewById(R.id.myRecordingsLimitUpdate)

    override fun getLayoutRes() = R.layout.fragment_my_recordings
    override fun getItemsContainersList() = listOfNotNull(rvMyRecordings)
    override fun getToolbarTitleRes(): Int? = R.string.my_recordings

    override fun getToolbarColor() = R.color.ss_blue_really_dark
    override fun inflateToolbar(toolbarContainer: ViewGroup): Boolean {
        inflateLayout(R.layout.toolbar_main_fragment_notifications, toolbarContainer)
        return true
    }

    override fun initContents() {
        // Without a logged-in user there is nothing to show, so leave the screen
        val user = Pref.user ?: run {
            App.activity.forceBackPressed()
            return
        }
        rvMyRecordings?.apply {
            hasItemsSeparator = false
            isMyRecordings = true
            isDetailedUI = true

            // The list starts sorted by RECENT, one of the sorters for this screen.
            configureSorters(SorterUtils.getMyRecordingsSorters(),
                    ItemsSorterType.RECENT)

            configureFilters(RecordingPrivacyQueryFilterType.values().toList())

            // The base fragment's listener, which by its name ends the refresh indicator once
            // items are fetched.
            onItemsFetchListener = getStopRefreshRvListener()
            onItemsInteractionListener = object: _BaseRecyclerView.ItemsInteractionListener<RecordingResponse> {
                override fun onItemSelected(item: RecordingResponse) {
                    /* no-op */
                }

                // Each filter change shows a short message built from the currently selected
                // filters, or from an empty list when none are selected.
                override fun onFilterChanged() {
                    displayFiltersInfo(selectedQueryFilters ?: listOf())
                }
            }

            // The list is tied to the current user's id, so it only fetches that user's
            // recordings, and it is initialised before start is called.
            initRecyclerView(Constants.VERT,
                    userId = user.id)
            start(this@MyRecordingsFragment.rvInfo)
        }

        refreshRecordingsLimitUI()
    }

    fun refreshRecordingsLimitUI() {
        val user = Pref.user ?: return
        val totalRecordings = user.stats?.totalRecordings ?: 0
        // The banner shows only for non-premium users with at least 90 recordings. For example, 95
        // shows "95/100" with the almost-reached text, 100 or more shows the reached text, and 89
        // hides it. Premium users never see it.
        val showRecordingLimitUI = !user.isPremium() && (totalRecordings >= 90)
        myRecordingsLimitContainer?.showOrHide(showRecordingLimitUI)
        myRecordingsLimitTextView?.text = "$totalRecordings/100"
        myRecordingsLimitInfoView?.setText(when {
            totalRecordings < 100 -> R.string.recordings_limit_almost_reached
            else -> R.string.recordings_limit_reached
        })
        myRecordingsLimitUpdate?.onClick {
            // Opens the shop on the membership category.
            rvInfo.activity.gotoFragment(ShopFragment.newInstance(categoryType = ShopCategoryType.MEMBERSHIP))
        }
    }

    /**
     * The progress indicator is shown and hidden only for non-premium users, judged by the user
     * cached before the call. The success handler stores the fetched user in Pref.user before
     * redrawing the banner, so the banner uses the new count.
     */
    override fun refreshData() {
        val user = Pref.user ?: return
        if (!user.isPremium())
            showOrHideProgress(true)
        subscriptions.add(BackendManager
                .getUserInfo()
                .subscribe({
                    if (!user.isPremium())
                        showOrHideProgress(false)
                    Pref.user = it
                    refreshRecordingsLimitUI()
                },{
                    if (!user.isPremium())
                        showOrHideProgress(false)
                    it.printStackTrace()
                }))
    }

    /**
     * Only non-premium users are refetched, since only they see the recording-count banner.
     */
    override fun onRecordingDeleted() {
        val u = Pref.user ?: return
        if (!u.isPremium()) {
            refreshData()
        }
    }

    override fun onNotificationReceived(notificationActions: List<NotificationAction>) {
        // A refresh is needed when at least one received action has type OPEN_MY_RECORDING. Other
        // actions are ignored.
        notificationActions?.any { na ->
            na.type == NotificationActionType.OPEN_MY_RECORDING       }?.let { refreshNeeded ->
            if (refreshNeeded) {
                rvMyRecordings?.apply {
                    // The reload happens only while the list is scrolled no further than a third
                    // of Constants.LIMIT. Old items are kept so the visible list is not cleared
                    // while it reloads.
                    if (scrollPosition <= Constants.LIMIT / 3) {
                        logd("PushNotifications", "it.refreshContent()")
                        refreshContent(keepOldItems = true)
                    }
                }
            }
        }
    }

    /**
     * The privacy part takes the first match in the order public, members only, private. Selecting
     * private and contests, for example, gives "Viewing: All Private recordings submitted to
     * Contests". The IC and contest parts are joined with " and ".
     */
    fun displayFiltersInfo(selectedFilters: List<QueryFilterType>) {
        snap("Viewing: " +
                when {
                    selectedFilters.contains(RecordingPrivacyQueryFilterType.FILTER_PUBLIC) -> {
                        "All Public recordings"
                    }

                    selectedFilters.contains(RecordingPrivacyQueryFilterType.FILTER_MEMBERS_ONLY) -> {
                        "All Members Only recordings"
                    }

                    selectedFilters.contains(RecordingPrivacyQueryFilterType.FILTER_PRIVATE) -> {
                        "All Private recordings"
                    }

                    else -> {
                        "All recordings"
                    }
                } + " " + listOfNotNull(
                if (selectedFilters.contains(RecordingPrivacyQueryFilterType.FILTER_ICS)) {
                    "shared with IC's"
                } else {
                    null
                },
                if (selectedFilters.contains(RecordingPrivacyQueryFilterType.FILTER_CONTESTS)) {
                    "submitted to Contests"
                } else {
                    null
                }
        ).joinToString(" and "))
    }
}
