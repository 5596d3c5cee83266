/*
 * Payments tab holding one vertical list of PaymentHistoryResponse items. initContents sets a
 * selection listener that does nothing and then starts the list. refreshUI reloads it with
 * refreshContent(true).
 */
package com.ss.scenes.setting.subscriptions.pager

import com.ss.R
import com.ss.common.Constants
import com.ss.common.backend.api.PaymentHistoryResponse
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.base.rv.widget.payments.PaymentsRecyclerView

class PaymentsTabFragment : _BaseSubscriptionsTabFragment() {

    val paymentsRV: PaymentsRecyclerView?
        get() = view?.findViewById(R.id.paymentsRV) as PaymentsRecyclerView?

    override fun getLayoutRes(): Int = R.layout.fragment_subscriptions_tab_payments

    override fun initContents() {
        paymentsRV?.let {
            // The listener is set before initRecyclerView and start, so it is in place before the
            // list is running.
            it.onItemsInteractionListener = object : _BaseRecyclerView.ItemsInteractionListener<PaymentHistoryResponse> {
                override fun onItemSelected(item: PaymentHistoryResponse) {
                    // Selecting a payment has no action
                }
            }
            it.initRecyclerView(Constants.VERT)
            it.start(rvInfo)
        }
    }

    override fun refreshUI() {
        paymentsRV?.refreshContent(true)
    }
}
