/*
 * Shows the user's active subscriptions as a paged list on the shared subscription-history base.
 * Its data lives in an ActiveSubscriptionsViewModel scoped to the host fragment. Each page is
 * fetched through BackendManager.getActiveSubscriptions with the current page, sorters and query,
 * and the response is passed on unchanged. Its payer type is fixed at PURCHASED.
 */
package com.ss.scenes.base.rv.widget.payments

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.common.backend.BackendManager
import com.ss.common.backend.getActiveSubscriptions
import com.ss.common.backend.api.PaymentHistoryResponse
import com.ss.common.data.ActiveSubscriptionsViewModel
import com.ss.common.data.BaseViewModel

class ActiveSubscriptionsRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : _BaseSubscriptionsHistoryRecyclerView(context, attrs, defStyleAttr) {

    override val paymentPayerType: PaymentPayerType
        get() = PaymentPayerType.PURCHASED

    /**
     * With no fragment there is no owner to scope to, so this returns null.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<PaymentHistoryResponse>? {
        return fragment?.let {
            ViewModelProviders.of(it).get(ActiveSubscriptionsViewModel::class.java)
        }
    }

    override fun reqFunc() {
        defaultReqFunc(
                requestAction = { BackendManager.getActiveSubscriptions(page, sorters = sorters, query = query) },
                processAction = { it }
        )
    }
}
