/*
 * Tab that shows either active subscriptions or active memberships, chosen by a horizontal picker
 * listing every GoldPlanType value. goldPlanType is the shared state: the picker's listener sets
 * it, and refreshSections reads it to decide which of the two vertical lists is visible.
 * initContents starts all three lists and then applies visibility without reloading. Choosing a
 * tab reloads only the list that is now shown, while refreshUI reloads both.
 */
package com.ss.scenes.setting.subscriptions.pager

import android.view.View
import com.ss.R
import com.ss.common.Constants
import com.ss.common.backend.api.GoldPlanType
import com.ss.common.backend.api.InfoSpinnerItem
import com.ss.scenes.base.rv.widget.InfoPickerRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.base.rv.widget.payments.ActiveMembershipsRecyclerView
import com.ss.scenes.base.rv.widget.payments.ActiveSubscriptionsRecyclerView

class ActiveSubscriptionsTabFragment : _BaseSubscriptionsTabFragment() {

    override fun getLayoutRes(): Int = R.layout.fragment_subscriptions_tab_active

    /**
     * This is read into the picker's selectedItem during initContents, so setting it beforehand
     * chooses the starting tab.
     */
    var goldPlanType: GoldPlanType = GoldPlanType.SUBSCRIPTIONS

    val activeSubscriptionsTabsRV: InfoPickerRecyclerView?
        get() = view?.findViewById(R.id.activeSubscriptionsTabsRV) as InfoPickerRecyclerView?

    val activeSubscriptionsRV: ActiveSubscriptionsRecyclerView?
        get() = view?.findViewById(R.id.activeSubscriptionsRV) as ActiveSubscriptionsRecyclerView?

    val activeMembershipsRV: ActiveMembershipsRecyclerView?
        get() = view?.findViewById(R.id.activeMembershipsRV) as ActiveMembershipsRecyclerView?

    override fun initContents() {

        activeSubscriptionsTabsRV?.let {

            // Each enum value becomes one tab, in declaration order.
            val spinnerItems = GoldPlanType.values().toList()
            it.isTabLayoutStyle = true
            it.localItems = spinnerItems
            it.selectedItem = goldPlanType

            it.onItemsInteractionListener = object : _BaseRecyclerView.ItemsInteractionListener<InfoSpinnerItem> {
                override fun onItemSelected(item: InfoSpinnerItem) {
                    // The cast holds because the picker's items are only the GoldPlanType values
                    // set above.
                    goldPlanType = item as GoldPlanType
                    refreshSections(true)
                }
            }

            it.initRecyclerView(Constants.HORZ)
            it.start(rvInfo)
        }

        activeSubscriptionsRV?.let {
            it.initRecyclerView(Constants.VERT)
            it.start(rvInfo)
        }

        activeMembershipsRV?.let {
            it.initRecyclerView(Constants.VERT)
            it.start(rvInfo)
        }

        // false, because both lists were started just above and only need the right one made
        // visible.
        refreshSections(false)
    }

    // Shows the list matching the selected tab, optionally reloading it
    private fun refreshSections(withRefresh: Boolean) {

        // The when is used as a statement, so a value matching neither branch leaves both lists as
        // they are.
        when (goldPlanType) {
            GoldPlanType.SUBSCRIPTIONS -> {
                activeSubscriptionsRV?.visibility = View.VISIBLE
                activeMembershipsRV?.visibility = View.GONE

                if (withRefresh) {
                    activeSubscriptionsRV?.refreshContent(true)
                }
            }
            GoldPlanType.MEMBERSHIPS -> {
                activeSubscriptionsRV?.visibility = View.GONE
                activeMembershipsRV?.visibility = View.VISIBLE

                if (withRefresh) {
                    activeMembershipsRV?.refreshContent(true)
                }
            }
        }
    }

    /**
     * Both lists are reloaded, including the hidden one, so switching tabs later shows current
     * data.
     */
    override fun refreshUI() {

        activeSubscriptionsRV?.refreshContent(true)
        activeMembershipsRV?.refreshContent(true)
    }
}
