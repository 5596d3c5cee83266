/*
 * Shows a gift-sending dialog for one recipient. The recipient travels through the fragment
 * arguments, the title names them, and a recycler of shop distribution items is wired so that
 * picking an item hands the recipient, the item and the dialog's rvInfo to DistributionManager.
 */
package com.ss.scenes.payment.dialog

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.Constants
import com.ss.common.backend.api.ShopDistributionItem
import com.ss.common.backend.api.UserResponse
import com.ss.common.extensions.getItemNullable
import com.ss.scenes.base.BaseUIDialogFragment
import com.ss.scenes.base.rv.widget.ShopDistributionItemsRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.payment.manager.DistributionManager
import java.io.Serializable

class DistributeDialog : BaseUIDialogFragment() {
    companion object {
        private const val ARG_RECIPIENT = "arg_recipient"

        /**
         * The recipient is put in the arguments bundle rather than a field, so the lazy user
         * property can read it back. Null is allowed and yields the generic title.
         */
        fun newInstance(response: UserResponse?) =
            DistributeDialog().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_RECIPIENT, response as Serializable?)
                }
            }
    }

    val user: UserResponse? by lazy {
        arguments.getItemNullable<UserResponse>(ARG_RECIPIENT)
    }

    /**
     * Each getter looks the view up again on every access, and yields null while contentView or
     * what it holds is absent.
     */
    private val dialogDistributionTitle: TextView? get() = contentView?.get()?.findViewById(R.id.dialogDistributionTitle)
    private val dialogDistributionItemsRv: ShopDistributionItemsRecyclerView? get() = contentView?.get()?.findViewById(R.id.dialogDistributionItemsRv)
    private val dialogDistributionCancelButton: View? get() = contentView?.get()?.findViewById(R.id.dialogDistributionCancelButton)

    override fun getLayoutRes(): Int = R.layout.dialog_distribute

    override fun initContent(contentView: View) {
        dialogDistributionTitle?.apply {
            // A screen_name of singer1 gives "Send singer1 a gift"; a null user or screen_name
            // gives "Send a gift".
            text = user?.screen_name?.let { "Send $it a gift" } ?: "Send a gift"
        }
        // user and the selection listener are assigned before start, so both are already set when
        // loading begins.
        dialogDistributionItemsRv?.apply {
            user = this@DistributeDialog.user
            onItemsInteractionListener = object : _BaseRecyclerView.ItemsInteractionListener<ShopDistributionItem> {
                override fun onItemSelected(item: ShopDistributionItem) {
                    DistributionManager.performActionForItem(this@DistributeDialog.user, item, this@DistributeDialog.rvInfo)
                }
            }
            initRecyclerView(Constants.VERT)
            start(this@DistributeDialog.rvInfo, withSilentRefresh = true)
        }
        dialogDistributionCancelButton?.onClick { dismiss() }
    }
}
