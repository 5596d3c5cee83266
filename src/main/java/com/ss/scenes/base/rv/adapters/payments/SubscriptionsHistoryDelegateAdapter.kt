/*
 * Binds PaymentHistoryResponse items as subscription history rows and picks the row layout from
 * the list the adapter is attached to. In a _BaseSubscriptionsHistoryRecyclerView,
 * paymentPayerType selects the purchased or the received layout, and any other list uses
 * item_subscription_history. Binding runs only when rvInfo and rv are non-null and fills the ids,
 * dates, plan text, recipient wording, status, brand icon and price. A click opens
 * SubscriptionHistoryFragment for the item, but only inside an ActiveSubscriptionsRecyclerView.
 */
package com.ss.scenes.base.rv.adapters.payments

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.backend.api.PaymentHistoryResponse
import com.ss.common.extensions.formatDateShort
import com.ss.common.extensions.inflate
import com.ss.common.extensions.loadImg
import com.ss.scenes.base.rv.adapters._BaseDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseTurnsViewHolder
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.base.rv.widget.payments.ActiveSubscriptionsRecyclerView
import com.ss.scenes.base.rv.widget.payments.PaymentPayerType
import com.ss.scenes.base.rv.widget.payments._BaseSubscriptionsHistoryRecyclerView
import com.ss.scenes.setting.subscriptions.SubscriptionHistoryFragment

/**
 * Adapter which shows Subscriptions History
 */
class SubscriptionsHistoryDelegateAdapter(rv: _BaseRecyclerView<PaymentHistoryResponse>) : _BaseDelegateAdapter<PaymentHistoryResponse>(rv) {

    /**
     * As a getter this reads the current payer type on each access instead of caching it; the when
     * covers both PURCHASED and RECEIVED, so it needs no else branch.
     */
    override val layoutRes: Int get() =
        rv.let {
            if (it is _BaseSubscriptionsHistoryRecyclerView) {
                when (it.paymentPayerType) {
                    PaymentPayerType.PURCHASED -> R.layout.item_subscription_history
                    PaymentPayerType.RECEIVED -> R.layout.item_subscription_history_received
                }
            } else {
                R.layout.item_subscription_history
            }
        }

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<PaymentHistoryResponse> = TurnsViewHolder(parent)

    inner class TurnsViewHolder(parent: ViewGroup) : _BaseTurnsViewHolder<PaymentHistoryResponse>(
        parent.inflate(layoutRes)
    ) {
        /**
         * Binds the specified element to the [ViewHolder]
         * @param item The element to bind
         */
        override fun bind(item: PaymentHistoryResponse) {
            // Both run blocks are labelled: rvInfo@ reaches the outer receiver for navigation and
            // rvInfoRun@ the inner one for the type checks, because plain this inside
            // itemView.apply is the item view.
            rvInfo?.run rvInfo@ {
                rv?.run rvInfoRun@ {
                    itemView.apply {
                        val paymentIdView = findViewById<TextView>(R.id.paymentIdView)
                        val paymentDateView = findViewById<TextView>(R.id.paymentDateView)
                        val paymentProductView = findViewById<TextView>(R.id.paymentProductView)
                        val paymentTypeView = findViewById<TextView>(R.id.paymentTypeView)
                        val paymentRecipientView = findViewById<TextView>(R.id.paymentRecipientView)
                        val paymentStartDateView = findViewById<TextView>(R.id.paymentStartDateView)
                        val paymentStatusView = findViewById<ImageView>(R.id.paymentStatusView)
                        val paymentStatusTextView = findViewById<TextView>(R.id.paymentStatusTextView)
                        val paymentBrandIconView = findViewById<ImageView>(R.id.paymentBrandIconView)
                        val paymentPriceView = findViewById<TextView>(R.id.paymentPriceView)

                        // Fill content of views here
                        paymentDateView?.text = item.order?.created_at?.formatDateShort()
                        paymentIdView?.text = "#${item.getInfoId()}"
                        paymentProductView?.text = item.product?.name
                        // Recurring plans show an empty type line, and all others show
                        // planQuantity.
                        paymentTypeView?.text = if (item.recurring == true) "" else item.planQuantity
                        // This is true only for PURCHASED; a RECEIVED list, or a list of another
                        // type that the safe cast turns into null, gives false, so those rows use
                        // the From wording below.
                        val paymentReceived = (this@rvInfoRun as? _BaseSubscriptionsHistoryRecyclerView)?.paymentPayerType == PaymentPayerType.PURCHASED
                        paymentRecipientView?.text =
                                if (paymentReceived) {
                                    if (item.anonymous == true) {
                                        "For ${item.recipient?.screen_name} (Anonymous)"
                                    } else {
                                        "For ${item.recipient?.screen_name}"
                                    }
                                } else {
                                    if (item.anonymous == true) {
                                        "From anonymous"
                                    } else {
                                        "From ${item.payer?.screen_name}"
                                    }
                                }

                        // The start date falls back from starts_at to the order's created_at; for
                        // example, with starts_at null and created_at set, the order date is
                        // shown, and with both null the text reads Start Date: Not Specified.
                        paymentStartDateView?.text = "Start Date: ${(item.starts_at ?: item.order?.created_at)?.formatDateShort() ?: "Not Specified"}"

                        // The status icon and its label both come from the same statusType, and
                        // the brand icon comes from paymentBrandType.
                        val statusType = item.statusType
                        val paymentBrandType = item.paymentBrandType
                        paymentStatusView?.loadImg(statusType.iconRes, true)
                        paymentStatusTextView?.text = statusType.stringValue
                        paymentBrandIconView?.loadImg(paymentBrandType.iconRes, true)

                        paymentPriceView?.text = item.totalFormattedGMG
                        // The listener is set on every row, but only rows in an
                        // ActiveSubscriptionsRecyclerView navigate; the fragment gets the item and
                        // the rvInfo receiver, and the switch goes through that receiver's
                        // activity.
                        onClick {
                            // View Subscription Details if Active Subs
                            if (this@rvInfoRun is ActiveSubscriptionsRecyclerView) {
                                this@rvInfo.activity.gotoFragment(
                                        // Subscription History Fragment
                                    SubscriptionHistoryFragment.newInstance(item, this@rvInfo)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
