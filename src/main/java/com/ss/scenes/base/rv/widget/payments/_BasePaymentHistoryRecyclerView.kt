/*
 * Shared parent for payment lists whose items are PaymentHistoryResponse and are drawn by
 * PaymentHistoryDelegateAdapter. Subclasses add only their ViewModel and backend request.
 */
package com.ss.scenes.base.rv.widget.payments

import android.content.Context
import android.util.AttributeSet
import com.ss.R
import com.ss.common.backend.api.PaymentHistoryResponse
import com.ss.scenes.base.rv.adapters._BaseAdapter
import com.ss.scenes.base.rv.adapters.payments.PaymentHistoryDelegateAdapter
import com.ss.scenes.base.rv.widget._BaseRecyclerView

abstract class _BasePaymentHistoryRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        _BaseRecyclerView<PaymentHistoryResponse>(context, attrs, defStyleAttr) {

    /**
     * The loading row depends on orientation: a horizontal layout when isHorz() is true, otherwise
     * a vertical one.
     */
    override fun createAdapter(): _BaseAdapter<PaymentHistoryResponse> {
        return _BaseAdapter(this, PaymentHistoryDelegateAdapter(this), R.layout.item_loading_horz_songs.takeIf { isHorz() } ?: R.layout.item_loading_vert)
    }

}
