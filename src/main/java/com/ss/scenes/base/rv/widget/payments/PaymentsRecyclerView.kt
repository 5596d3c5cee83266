/*
 * Shows payment history as a paged list on the shared payment-history base. Its data lives in a
 * PaymentsViewModel scoped to the host fragment. Each page is fetched through
 * BackendManager.getPayments with the current page, sorters and query, and the response is handed
 * on unchanged.
 */
package com.ss.scenes.base.rv.widget.payments

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.getPayments
import com.ss.common.backend.api.PaymentHistoryResponse
import com.ss.common.data.BaseViewModel
import com.ss.common.data.PaymentsViewModel

class PaymentsRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : _BasePaymentHistoryRecyclerView(context, attrs, defStyleAttr) {

    /**
     * With no fragment there is no owner to scope to, so this returns null and no view model is
     * made.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<PaymentHistoryResponse>? {
        return fragment?.let { ViewModelProviders.of(it).get(PaymentsViewModel::class.java)}
    }

    override fun reqFunc() {
        defaultReqFunc(
                requestAction = { BackendManager.getPayments(page, sorters = sorters, query = query) },
                processAction = { it }
        )
    }
}
