/*
 * Lists received memberships as paged payment history. Each request fetches one page from the
 * backend using the list's current page, sorters and query. Results are kept in a
 * ReceivedMembershipsViewModel scoped to the host fragment, and rows are drawn by the parent
 * class's subscription-history adapter.
 */
package com.ss.scenes.base.rv.widget.payments

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.PaymentHistoryResponse
import com.ss.common.backend.getReceivedMemberships
import com.ss.common.data.BaseViewModel
import com.ss.common.data.ReceivedMembershipsViewModel

class ReceivedMembershipsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        _BaseSubscriptionsHistoryRecyclerView(context, attrs, defStyleAttr) {

    /**
     * Set to RECEIVED, the same value ReceivedSubscriptionsRecyclerView reports.
     */
    override val paymentPayerType: PaymentPayerType
        get() = PaymentPayerType.RECEIVED

    /**
     * With no fragment this returns null and no ViewModel is created.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<PaymentHistoryResponse>? {
        return fragment?.let {
            ViewModelProviders.of(fragment).get(ReceivedMembershipsViewModel::class.java)
        }
    }

    override fun reqFunc() {
        // The first lambda builds the backend call, and the second returns the response unchanged.
        defaultReqFunc(
                {
                    BackendManager.getReceivedMemberships(page, sorters = sorters, query = query)
                },
                {
                    it
                }
        )
    }

}
