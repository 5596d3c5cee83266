/*
 * Shows refunded payments in one pager tab: initContents sets the list vertical and starts it with
 * rvInfo, and refreshUI reloads it when the pager adapter selects or refreshes this tab.
 */
package com.ss.scenes.setting.subscriptions.pager

import com.ss.R
import com.ss.common.Constants
import com.ss.common.backend.api.PaymentHistoryResponse
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.base.rv.widget.payments.RefundedPaymentsRecyclerView

class RefundedPaymentsTabFragment : _BaseSubscriptionsTabFragment() {

    /**
     * Looked up on each access, so it is null while there is no view, and both methods then do
     * nothing.
     */
    val refundedPaymentsRV get() =  view?.findViewById<RefundedPaymentsRecyclerView>(R.id.refundedPaymentsRV)

    override fun getLayoutRes(): Int {
        return R.layout.fragment_subscriptions_tab_refunded_payments
    }

    override fun initContents() {
        refundedPaymentsRV?.let { rv ->
            rv.onItemsInteractionListener = object : _BaseRecyclerView.ItemsInteractionListener<PaymentHistoryResponse> {
                override fun onItemSelected(item: PaymentHistoryResponse) {
                }
            }
            rv.initRecyclerView(Constants.VERT)
            rv.start(rvInfo)
        }
    }

    override fun refreshUI() {
        refundedPaymentsRV?.refreshContent(true)
    }

}
