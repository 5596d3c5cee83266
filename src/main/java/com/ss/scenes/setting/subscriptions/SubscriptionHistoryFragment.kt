/*
 * Shows one subscription order: a title built from the plan and recipient, the next payment date,
 * a list of that subscription's payments and a cancel button. newInstance puts the order in the
 * arguments Bundle, and the order getter reads it back once and caches it in _order. initContents
 * wires the views and sets their visibility. refreshData fetches the subscription again, copies
 * its cancellation date into the cached order and reapplies visibility. Each backend call is added
 * to subscriptions and turns the progress indicator on before it starts and off when it ends.
 */
package com.ss.scenes.setting.subscriptions

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.Constants
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.PaymentHistoryResponse
import com.ss.common.backend.cancelSubscription
import com.ss.common.backend.getSubscription
import com.ss.common.extensions.alert
import com.ss.common.extensions.formatDateShort
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.base.rv.widget.payments.SubscriptionPaymentsRecyclerView

class SubscriptionHistoryFragment : BaseMainFragment() {

    companion object {

        private const val ARG_ORDER = "arg_order"

        /**
         * rvInfoInherited is assigned on the new instance, while only the order goes into the
         * Bundle, which is sized for that one entry.
         */
        fun newInstance(order: PaymentHistoryResponse, rvInfoInherited: _BaseRecyclerView.RVInfo): SubscriptionHistoryFragment {
            val fragment = SubscriptionHistoryFragment()
            fragment.rvInfoInherited= rvInfoInherited
            val args = Bundle(1)
            args.putSerializable(ARG_ORDER, order)
            fragment.setArguments(args)
            return fragment
        }
    }

    private var _order: PaymentHistoryResponse? = null

    // Lazily read from the fragment arguments on first access
    val order: PaymentHistoryResponse?
        get() {
            if (_order == null) {
                val args = arguments
                // The safe cast leaves _order null when the argument is missing or of another
                // type, so the lookup repeats on every access and every value drawn from the order
                // is null.
                _order = args?.getSerializable(ARG_ORDER) as? PaymentHistoryResponse?

            }
            return _order
        }

    /**
     * Each of these getters looks the view up again on every access and gives null while the
     * fragment has no view.
     */
    val subscriptionPaymentsRV: SubscriptionPaymentsRecyclerView?
        get() = view?.findViewById(R.id.subscriptionPaymentsRV) as SubscriptionPaymentsRecyclerView?

    val subscriptionCancelButton: View?
        get() = view?.findViewById(R.id.subscriptionCancelButton)

    val subscriptionNextPaymentDate: TextView?
        get() = view?.findViewById(R.id.subscriptionNextPaymentDate) as TextView?

    override fun getLayoutRes(): Int = R.layout.fragment_subscription_history

    /**
     * Kotlin string templates print a null as "null", so an order without a product or recipient
     * gives the title "null for null".
     */
    override fun getToolbarTitle(): String {
        val planName = order?.product?.name
        val personalizedFor = order?.recipient?.screen_name
        return "$planName for $personalizedFor"
    }

    override fun initContents() {
        initUI()
        refreshSubscriptionUI()
    }

    private fun initUI() {
        subscriptionNextPaymentDate?.let {
            it.text = order?.ends_at?.formatDateShort()
        }

        subscriptionPaymentsRV?.let {
            // The subscription id is set before initRecyclerView and start, so the list is tied to
            // this subscription; with no id it gets null.
            it.itemUUId = order?.subscription?.id
            it.initRecyclerView(Constants.VERT)
            it.start(rvInfo)
        }

        subscriptionCancelButton?.onClick {
            cancelSubscription()
        }
    }

    // Next payment date and cancel button are only shown while the subscription is active
    private fun refreshSubscriptionUI() {

        // Comparing with true counts a missing order or a null flag as not canceled, so both
        // controls stay visible.
        val isSubscriptionCanceled = order?.isCanceled == true

        subscriptionNextPaymentDate?.showOrHide(!isSubscriptionCanceled)
        subscriptionCancelButton?.showOrHide(!isSubscriptionCanceled)

    }

    private fun cancelSubscription() {
        // Without a subscription id the call is skipped and no progress is shown.
        order?.subscription?.id?.let { itemId ->

            showOrHideProgress(true)

            subscriptions.add( BackendManager.cancelSubscription(itemId).subscribe({ response ->

                showOrHideProgress(false)

                alert(response.message)
                // On success the screen closes after the server's message is shown; on failure it
                // stays open so the user can try again.
                rvInfo.activity.forceBackPressed()

            }) { error ->
                showOrHideProgress(false)

                error.printStackTrace()
                alert(error.localizedMessage)
            })
        }
    }

    override fun refreshData() {

        // This reads the order getter, which loads _order from the arguments, so the later write
        // to _order reaches the same cached object.
        order?.subscription?.id?.let { itemId ->

            showOrHideProgress(true)

            subscriptions.add(BackendManager.getSubscription(itemId).subscribe({ response ->

                showOrHideProgress(false)

                // Only the cancellation date is taken over from the fresh subscription data
                _order?.subscription?.canceled_at = response.canceled_at

                refreshSubscriptionUI()

            }) { error ->
                showOrHideProgress(false)

                error.printStackTrace()
                alert(error.localizedMessage)
                // Unlike a failed cancel, a failed reload also closes the screen.
                rvInfo.activity.forceBackPressed()
            })
        }
    }
}
