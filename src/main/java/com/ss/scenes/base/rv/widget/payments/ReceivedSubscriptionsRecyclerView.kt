/*
 * Lists received subscriptions as paged payment history. Each request passes the current page,
 * sorters and query to the backend. The data lives in a ReceivedSubscriptionsViewModel tied to the
 * host fragment, and rows come from _BaseSubscriptionsHistoryRecyclerView's adapter.
 */
package com.ss.scenes.base.rv.widget.payments

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.PaymentHistoryResponse
import com.ss.common.backend.getReceivedSubscriptions
import com.ss.common.data.BaseViewModel
import com.ss.common.data.ReceivedSubscriptionsViewModel

class ReceivedSubscriptionsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        _BaseSubscriptionsHistoryRecyclerView(context, attrs, defStyleAttr) {

    /**
     * RECEIVED, the same value as the memberships list, so the two lists differ only in their
     * ViewModel and backend call.
     */
    override val paymentPayerType: PaymentPayerType
        get() = PaymentPayerType.RECEIVED

    /**
     * Returns null when no fragment is given. Otherwise it returns the instance held by that
     * fragment, so repeated calls share one ViewModel.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<PaymentHistoryResponse>? {
        return fragment?.let {
            ViewModelProviders.of(fragment).get(ReceivedSubscriptionsViewModel::class.java)
        }
    }

    override fun reqFunc() {
        // The identity mapper keeps the response type the same as the ViewModel's
        // PaymentHistoryResponse.
        defaultReqFunc(
                {
                    BackendManager.getReceivedSubscriptions(page, sorters = sorters, query = query)
                },
                {
                    it
                }
        )
    }

}
