/*
 * Shared parent for subscription and membership history lists. It draws PaymentHistoryResponse
 * items with SubscriptionsHistoryDelegateAdapter. Each subclass must also declare which payer side
 * it represents.
 */
package com.ss.scenes.base.rv.widget.payments

import android.content.Context
import android.util.AttributeSet
import com.ss.R
import com.ss.common.backend.api.PaymentHistoryResponse
import com.ss.scenes.base.rv.adapters._BaseAdapter
import com.ss.scenes.base.rv.adapters.payments.SubscriptionsHistoryDelegateAdapter
import com.ss.scenes.base.rv.widget._BaseRecyclerView

abstract class _BaseSubscriptionsHistoryRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        _BaseRecyclerView<PaymentHistoryResponse>(context, attrs, defStyleAttr) {

    /**
     * Each subclass must supply this value. The two shown subclasses both return RECEIVED.
     */
    abstract val paymentPayerType: PaymentPayerType

    /**
     * The loading placeholder is chosen by isHorz(), the same rule the other payment lists use.
     */
    override fun createAdapter(): _BaseAdapter<PaymentHistoryResponse> {
        return _BaseAdapter(this, SubscriptionsHistoryDelegateAdapter(this), R.layout.item_loading_horz_songs.takeIf { isHorz() } ?: R.layout.item_loading_vert)
    }
}
