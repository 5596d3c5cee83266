/*
 * Lists refunded payments as paged history. It uses the plain payment-history adapter from
 * _BasePaymentHistoryRecyclerView rather than the subscription-history one. Each page request
 * carries the current page, sorters and query, and the data is held in a fragment-scoped
 * RefundedPaymentsViewModel.
 */
package com.ss.scenes.base.rv.widget.payments

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.PaymentHistoryResponse
import com.ss.common.backend.getRefundedPayments
import com.ss.common.data.BaseViewModel
import com.ss.common.data.RefundedPaymentsViewModel

class RefundedPaymentsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        _BasePaymentHistoryRecyclerView(context, attrs, defStyleAttr) {

    /**
     * A null fragment gives a null ViewModel.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<PaymentHistoryResponse>? {
        return fragment?.let {
            ViewModelProviders.of(fragment).get(RefundedPaymentsViewModel::class.java)
        }
    }

    override fun reqFunc() {
        // The response is passed through as is by the second lambda.
        defaultReqFunc(
                {
                    BackendManager.getRefundedPayments(page, sorters = sorters, query = query)
                },
                {
                    it
                }
        )
    }

}
