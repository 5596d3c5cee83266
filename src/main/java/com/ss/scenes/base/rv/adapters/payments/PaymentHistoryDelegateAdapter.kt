/*
 * Binds PaymentHistoryResponse items into the item_payment_history row layout. The adapter
 * supplies that layout and creates a TurnsViewHolder, which inflates it once and fills it on every
 * bind. Binding looks up each view by id and compares the payer id with the current user's id to
 * get one flag. That flag decides which views are visible, how the recipient line is worded and
 * whether the order message appears. The refund date row depends only on whether the bound list is
 * a RefundedPaymentsRecyclerView.
 */
package com.ss.scenes.base.rv.adapters.payments

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.Pref
import com.ss.common.backend.api.PaymentHistoryResponse
import com.ss.common.extensions.formatDate
import com.ss.common.extensions.formatDateExtended
import com.ss.common.extensions.inflate
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.rv.adapters._BaseDelegateAdapter
import com.ss.scenes.base.rv.adapters._BaseTurnsViewHolder
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.base.rv.widget.payments.RefundedPaymentsRecyclerView

/**
 * Adapter which shows Payment History items
 */
class PaymentHistoryDelegateAdapter(rv: _BaseRecyclerView<PaymentHistoryResponse>) : _BaseDelegateAdapter<PaymentHistoryResponse>(rv) {

    override val layoutRes get() = R.layout.item_payment_history

    override fun onCreateViewHolder(parent: ViewGroup): _BaseTurnsViewHolder<PaymentHistoryResponse> = TurnsViewHolder(parent)

    inner class TurnsViewHolder(parent: ViewGroup) : _BaseTurnsViewHolder<PaymentHistoryResponse>(
            parent.inflate(layoutRes)) {
        /**
         * Binds the specified element to the [ViewHolder]
         * @param item The element to bind
         */
        override fun bind(item: PaymentHistoryResponse) {
            // Nothing is bound when rvInfo or rv is null; the inner block is labelled so the
            // refund check below can test that receiver's type.
            rvInfo?.run {
                rv?.run rvInfoRun@ {
                    itemView.apply {
                        // Views are looked up on every bind, and every use below is null-safe, so
                        // a layout without one of these ids just skips that field.
                        val paymentIdView = findViewById<TextView>(R.id.paymentIdView)
                        val paymentDateView = findViewById<TextView>(R.id.paymentDateView)
                        val paymentRecipientView = findViewById<TextView>(R.id.paymentRecipientView)
                        val paymentQuantityView = findViewById<TextView>(R.id.paymentQuantityView)
                        val paymentProductView = findViewById<TextView>(R.id.paymentProductView)
                        val paymentBrandIconView = findViewById<ImageView>(R.id.paymentBrandIconView)
                        val paymentPriceView = findViewById<TextView>(R.id.paymentPriceView)
                        val paymentDescriptionView = findViewById<TextView>(R.id.paymentDescriptionView)
                        val paymentRefundDate = findViewById<TextView>(R.id.paymentRefundDate)

                        // True when the payer is not the current user
                        val isPaymentSent = item.payer?.id != Pref.user?.id?.toString()


                        // Fill content of views here
                        paymentDateView?.text = item.order?.created_at?.formatDateExtended()
                        // Worked case: payer id "5" and user id 5 give equal strings, so
                        // isPaymentSent is false, and the id, brand icon and price show while the
                        // message stays hidden; with no payer and no user both sides are null, and
                        // the flag is also false.
                        paymentIdView?.apply {
                            showOrHide(!isPaymentSent, false)
                            text = "#${item.getInfoId()}"
                        }
                        paymentProductView?.text = item.product?.name
                        // When the current user paid, the line names the recipient and adds
                        // (Anonymous) if the payment is flagged; otherwise it names the payer
                        // unless the payment is anonymous.
                        paymentRecipientView?.text =
                            if (!isPaymentSent) {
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

                        val paymentBrandType = item.paymentBrandType
                        paymentBrandIconView?.apply {
                            showOrHide(!isPaymentSent)
                            loadImg(paymentBrandType.iconRes, true)
                        }
                        paymentPriceView?.apply {
                            showOrHide(!isPaymentSent)
                            text = item.totalFormatted
                        }

                        paymentQuantityView?.text = "Quantity: ${item.quantity}"
                        // The order message is kept only for payments made by someone else, and
                        // the description view is shown only when that message is non-null.
                        val message = if (isPaymentSent) item.order?.message else null
                        paymentDescriptionView?.apply {
                            showOrHide(message != null)
                            text = message
                        }

                        paymentRefundDate?.apply {
                            // Visibility depends on the list type, not on the item, so every row
                            // in a refunded list shows this line.
                            showOrHide(this@rvInfoRun is RefundedPaymentsRecyclerView)
                            text =
                                    "Refunded Date ${item.order?.refunded_at?.formatDate()}"
                        }
                        // Items have no click action
                        onClick {
                        }
                    }
                }
            }
        }
    }
}
