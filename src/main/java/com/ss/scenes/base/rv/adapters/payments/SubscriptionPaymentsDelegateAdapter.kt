/*
 * Binds SubscriptionPaymentResponse items into the item_subscription_payment_history row layout.
 * Each bind runs only when rvInfo and rv are non-null. It writes the charge id, creation date and
 * order total, then shows a success or failure state from the paid flag.
 */
package com.ss.scenes.base.rv.adapters.payments

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ss.R
import com.ss.common.backend.api.SubscriptionPaymentResponse
import com.ss.common.extensions.formatDateExtended
import com.ss.common.extensions.inflate
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.loadTint
import com.ss.scenes.base.rv.adapters._BaseDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseTurnsViewHolder
import com.ss.scenes.base.rv.widget._BaseRecyclerView

/**
 * Adapter which shows Subscription Payments
 */
class SubscriptionPaymentsDelegateAdapter(rv: _BaseRecyclerView<SubscriptionPaymentResponse>) : _BaseDelegateAdapter<SubscriptionPaymentResponse>(rv) {

    override val layoutRes get() = R.layout.item_subscription_payment_history

    /**
     * Each new holder inflates the layout returned by layoutRes.
     */
    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<SubscriptionPaymentResponse> = TurnsViewHolder(parent)

    inner class TurnsViewHolder(parent: ViewGroup) : _BaseTurnsViewHolder<SubscriptionPaymentResponse>(
            parent.inflate(layoutRes)) {
        /**
         * Binds the specified element to the [ViewHolder]
         * @param item The element to bind
         */
        override fun bind(item: SubscriptionPaymentResponse) {
            rvInfo?.run {
                rv?.run {
                    itemView.apply {
                        val paymentIdView = findViewById<TextView>(R.id.paymentIdView)
                        val paymentDateView = findViewById<TextView>(R.id.paymentDateView)
                        val paymentPriceView = findViewById<TextView>(R.id.paymentPriceView)
                        val paymentSuccessStatusIcon = findViewById<ImageView>(R.id.paymentSuccessStatusIcon)
                        val paymentSuccessView = findViewById<TextView>(R.id.paymentSuccessView)

                        // Fill content of views here
                        paymentIdView?.text = "#${item.charge_id}"
                        paymentDateView?.text = item.created_at?.formatDateExtended()
                        // Unlike the other fields, this assignment is not null-safe on the view,
                        // so the layout must contain paymentPriceView.
                        paymentPriceView.text = item.order?.totalFormatted

                        // A null paid value counts as failed: only an explicit true gives the
                        // check icon, green tint and success text, while false or null gives the
                        // error icon, red tint and failure text.
                        val paid = item.paid == true
                        paymentSuccessStatusIcon?.apply {
                            loadImg(if (paid) R.drawable.ic_check else R.drawable.ic_error_full, true)
                            loadTint(if (paid) R.color.ss_green_bright else R.color.ss_red_light_light)
                        }
                        paymentSuccessView?.text = if (paid) "Successful payment" else "Payment failed"
                    }
                }
            }
        }
    }
}
