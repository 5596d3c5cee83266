/*
 * Lists the payments of one subscription, chosen by itemUUId. Unlike the sibling lists, it works
 * with SubscriptionPaymentResponse instead of PaymentHistoryResponse. So it extends
 * _BaseRecyclerView directly and builds its own adapter around
 * SubscriptionPaymentsDelegateAdapter. Its pages come from the backend and are held in a
 * fragment-scoped SubscriptionPaymentsViewModel.
 */
package com.ss.scenes.base.rv.widget.payments

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.SubscriptionPaymentResponse
import com.ss.common.backend.getSubscriptionPayments
import com.ss.common.data.BaseViewModel
import com.ss.common.data.SubscriptionPaymentsViewModel
import com.ss.scenes.base.rv.adapters._BaseAdapter
import com.ss.scenes.base.rv.adapters.payments.SubscriptionPaymentsDelegateAdapter
import com.ss.scenes.base.rv.widget._BaseRecyclerView

class SubscriptionPaymentsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        _BaseRecyclerView<SubscriptionPaymentResponse>(context, attrs, defStyleAttr) {

    /**
     * Yields null when fragment is null. Otherwise it yields the fragment's shared instance.
     */
    override fun provideViewModel(fragment: Fragment?): BaseViewModel<SubscriptionPaymentResponse>? {
        return fragment?.let {
            ViewModelProviders.of(fragment).get(SubscriptionPaymentsViewModel::class.java)
        }
    }

    override fun createAdapter(): _BaseAdapter<SubscriptionPaymentResponse> {
        // The loading row is item_loading_horz_songs when isHorz() is true, otherwise
        // item_loading_vert.
        return _BaseAdapter(this, SubscriptionPaymentsDelegateAdapter(this), R.layout.item_loading_horz_songs.takeIf { isHorz() } ?: R.layout.item_loading_vert)
    }

    override fun reqFunc() {
        // While itemUUId is null, no request is made, so the id must be set before loading.
        itemUUId?.let { uuid ->
            defaultReqFunc(
                    {
                        // The subscription id goes first, followed by the same paging, sorting and
                        // query values the other lists send.
                        BackendManager.getSubscriptionPayments(uuid, page, sorters = sorters, query = query)
                    },
                    {
                        it
                    }
            )
        }
    }

}
