/*
 * Shows received sponsorships in one pager tab, split into subscriptions and memberships. A
 * horizontal, tab-style picker lists every GoldPlanType, and choosing one stores it in
 * goldPlanType. refreshSections reads that value to show one list and hide the other. initContents
 * starts the picker and both lists with rvInfo, then applies the current type without reloading.
 * refreshUI reloads both lists whatever type is shown.
 */
package com.ss.scenes.setting.subscriptions.pager

import android.view.View
import com.ss.R
import com.ss.common.Constants
import com.ss.common.backend.api.GoldPlanType
import com.ss.common.backend.api.InfoSpinnerItem
import com.ss.scenes.base.rv.widget.InfoPickerRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.base.rv.widget.payments.ReceivedMembershipsRecyclerView
import com.ss.scenes.base.rv.widget.payments.ReceivedSubscriptionsRecyclerView

class SponsorshipReceivedTabFragment : _BaseSubscriptionsTabFragment() {


    /**
     * Chosen section, which initContents marks as the picker's selection; the default
     * SUBSCRIPTIONS makes the subscriptions list the one shown first.
     */
    var goldPlanType: GoldPlanType = GoldPlanType.SUBSCRIPTIONS

    val receivedSubscriptionsTabsRV get() = view?.findViewById<InfoPickerRecyclerView>(R.id.receivedSubscriptionsTabsRV)
    val receivedSubscriptionsRV get() = view?.findViewById<ReceivedSubscriptionsRecyclerView>(R.id.receivedSubscriptionsRV)
    val receivedMembershipsRV get() = view?.findViewById<ReceivedMembershipsRecyclerView>(R.id.receivedMembershipsRV)

    override fun getLayoutRes(): Int {
        return R.layout.fragment_subscriptions_tab_sponsorship_received
    }

    override fun initContents() {
        receivedSubscriptionsTabsRV?.let { rv ->
            val types = GoldPlanType.values().toList()

            rv.isTabLayoutStyle = true
            rv.localItems = types
            rv.selectedItem = goldPlanType
            rv.onItemsInteractionListener = object : _BaseRecyclerView.ItemsInteractionListener<InfoSpinnerItem> {
                override fun onItemSelected(item: InfoSpinnerItem) {
                    // The cast holds only while the picker is filled with nothing but GoldPlanType
                    // values, as localItems = types does above. Any other item type would throw
                    // ClassCastException.
                    this@SponsorshipReceivedTabFragment.goldPlanType = item as GoldPlanType
                    refreshSections(withRefresh = true)
                }
            }

            rv.initRecyclerView(Constants.HORZ)
            rv.start(rvInfo)
        }

        receivedSubscriptionsRV?.let { rv ->
            rv.initRecyclerView(Constants.VERT)
            rv.start(rvInfo)
        }

        receivedMembershipsRV?.let { rv ->
            rv.initRecyclerView(Constants.VERT)
            rv.start(rvInfo)
        }

        // Sets visibility for the starting type only; withRefresh false skips refreshContent
        // because both lists were just started.
        refreshSections(withRefresh = false)
    }

    /**
     * Maps goldPlanType to which list is VISIBLE and which is GONE, and with withRefresh true also
     * reloads only the list made visible. For example, picking MEMBERSHIPS hides
     * receivedSubscriptionsRV and reloads receivedMembershipsRV. Any other GoldPlanType leaves
     * both visibility and content unchanged.
     */
    private fun refreshSections(withRefresh: Boolean) {
        when (goldPlanType) {
            GoldPlanType.SUBSCRIPTIONS -> {
                receivedSubscriptionsRV?.visibility = View.VISIBLE
                receivedMembershipsRV?.visibility = View.GONE

                if (withRefresh) {
                    receivedSubscriptionsRV?.refreshContent(true)
                }
            }
            GoldPlanType.MEMBERSHIPS -> {
                receivedSubscriptionsRV?.visibility = View.GONE
                receivedMembershipsRV?.visibility = View.VISIBLE

                if (withRefresh) {
                    receivedMembershipsRV?.refreshContent(true)
                }
            }
            else -> {}
        }
    }

    /**
     * Reloads both lists, including the one currently hidden.
     */
    override fun refreshUI() {
        receivedSubscriptionsRV?.refreshContent(true)
        receivedMembershipsRV?.refreshContent(true)
    }

}
