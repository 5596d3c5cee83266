package com.ss.scenes.setting.subscriptions

import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ss.R
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.setting.subscriptions.pager.SubscriptionsPaymentsPagerAdapter

/**
 * Subscriptions and payment history, opened from Settings: one tab per
 * SubscriptionsPaymentsPagerAdapter.SubscriptionsTabType.
 */
class SettingsSubscriptionsFragment : BaseMainFragment() {

    /**
     * Kept across view re-creation, so the tab fragments and their lists are reused.
     */
    private var pagerAdapter: SubscriptionsPaymentsPagerAdapter? = null

    val subscriptionsTabsView: TabLayout?
        get() = view?.findViewById(R.id.subscriptionsTabsView)

    val subscriptionsPager: ViewPager?
        get() = view?.findViewById(R.id.subscriptionsPager)

    override fun getLayoutRes(): Int = R.layout.fragment_settings_subscriptions

    override fun getToolbarTitle(): String = "Subscriptions"

    override fun initContents() {
        subscriptionsPager?.let { pager ->
            val adapter = pagerAdapter ?: SubscriptionsPaymentsPagerAdapter(childFragmentManager, rvInfo)
            pagerAdapter = adapter
            pager.adapter = adapter
            subscriptionsTabsView?.setupWithViewPager(pager)

            // Page selection is forwarded to the adapter, which reloads the selected tab.
            pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    adapter.pageSelected(position)
                }
            })
        }
    }

    /**
     * Runs on every resume, e.g. after a subscription was cancelled on SubscriptionHistoryFragment;
     * only the selected tab is reloaded.
     */
    override fun refreshData() {
        pagerAdapter?.refreshData()
    }
}
