/*
 * Supplies the four subscription tabs to a ViewPager from a fixed map of tab type to lazily built
 * fragment. Each tab fragment is created on its first getItem and reused afterwards. Map order,
 * which mapOf keeps as insertion order, gives positions 0 to 3 and their titles. pageSelected
 * refreshes the chosen tab and records its position, and refreshData later refreshes that same
 * tab.
 */
package com.ss.scenes.setting.subscriptions.pager

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.mcxiaoke.koi.log.logd
import com.ss.R
import com.ss.common.extensions.getStringFromApp
import com.ss.scenes.base.rv.widget._BaseRecyclerView

class SubscriptionsPaymentsPagerAdapter(fm: FragmentManager, val rvInfo: _BaseRecyclerView.RVInfo) :
        FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    enum class SubscriptionsTabType(val titleRes: Int) {
        ACTIVE_SUBSCRIPTIONS(R.string.subscriptions_tab_gold_memberships),
        SPONSORSHIP_RECEIVED(R.string.subscriptions_tab_sponsorhip_received),
        PAYMENTS(R.string.subscriptions_tab_payments),
        REFUNDED_PAYMENTS(R.string.subscriptions_tab_refunded_payments);

        val stringValue
            get() = getStringFromApp(titleRes)
    }


    /**
     * Position last passed to pageSelected; it starts at 0, the first tab, so refreshData has a
     * target before any selection.
     */
    private var lastSelectedPosition = 0
    private val tabFragmentsList: Map<SubscriptionsTabType, Lazy<_BaseSubscriptionsTabFragment>> = mapOf(
            SubscriptionsTabType.ACTIVE_SUBSCRIPTIONS to lazy { logd(TAG, "init ActiveSubscriptionsTabFragment")
                ActiveSubscriptionsTabFragment()
            },

            SubscriptionsTabType.SPONSORSHIP_RECEIVED to lazy { logd(TAG, "init SponsorshipReceivedTabFragment")
                SponsorshipReceivedTabFragment()
            },
            SubscriptionsTabType.PAYMENTS to lazy { logd(TAG, "init PaymentsTabFragment")
                PaymentsTabFragment()
            },
            SubscriptionsTabType.REFUNDED_PAYMENTS to lazy { logd(TAG, "init profileTabFragment")
                RefundedPaymentsTabFragment()
            }
    )

    /**
     * Takes the key at position in insertion order and forces its Lazy, so position 2 yields the
     * PaymentsTabFragment. Negative positions pass the check and fail in the list indexing.
     */
    override fun getItem(position: Int): _BaseSubscriptionsTabFragment {
        if (position >= tabFragmentsList.size) {
            throw IllegalArgumentException()
        }

        return tabFragmentsList[tabFragmentsList.keys.toList()[position]]?.value!!
    }

    /**
     * Returns the index of an already built fragment. isInitialized is checked first so the search
     * never creates one. -1 is PagerAdapter.POSITION_UNCHANGED.
     */
    override fun getItemPosition(element: Any): Int {
        for ((index, entry) in tabFragmentsList.toList().withIndex()) {
            if (entry.second.isInitialized() && entry.second.value == element) {
                return index
            }
        }

        return -1
    }

    override fun getCount(): Int {
        return tabFragmentsList.size
    }

    override fun getPageTitle(position: Int): String {
        if (position >= tabFragmentsList.size) {
            throw IllegalArgumentException()
        }

        return tabFragmentsList.keys.toList()[position].stringValue
    }

    fun pageSelected(position: Int) {
        val fragment = getItem(position)
        logd(TAG, "pageSelected $position $fragment")

        fragment.refreshUI()
        lastSelectedPosition = position
    }

    fun refreshData() {
        getItem(lastSelectedPosition).refreshUI()
    }

    companion object {
        private const val TAG = "SubscriptionsPaymentsPagerAdapter"
    }
}
