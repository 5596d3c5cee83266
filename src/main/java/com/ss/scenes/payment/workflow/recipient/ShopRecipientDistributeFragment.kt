/*
 * Distributes items of an owned shop product to one or more recipients. onNextPressed checks the
 * recipients and the gift count, then checks that the owned quantity covers the request. If so, it
 * calls the backend distribution. A successful response reloads the user profile before the
 * distribute success screen is shown. A failed or errored response opens the error screen instead.
 */
package com.ss.scenes.payment.workflow.recipient

import android.os.Bundle
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ShopProductResponse
import com.ss.common.backend.api.ShopProductRestrictionType
import com.ss.common.backend.distributeProduct
import com.ss.common.extensions.alert
import com.ss.common.extensions.getStringFromApp
import com.ss.scenes.payment.ShopCategoryType
import com.ss.scenes.payment.ShopDistributeType
import com.ss.scenes.payment.ShopFragment
import com.ss.scenes.payment.dialog.PaymentDialogsManager
import com.ss.scenes.payment.workflow.error.ShopErrorFragment
import com.ss.scenes.payment.workflow.success.ShopSuccessDistributeFragment
import com.ss.scenes.recorder.base.ShopRecipientType
import com.ss.R

class ShopRecipientDistributeFragment : ShopRecipientFragment() {

    /**
     * Single selection applies unless the product's category says MULTI; a null product or
     * category also gives single selection.
     */
    override fun isSingleRecipientSelection() = purchaseDetails.product?.category?.distributeType != ShopDistributeType.MULTI

    override fun getNextButtonText() = getStringFromApp(R.string.shop_distribute)

    override fun getRestrictionForProduct(product: ShopProductResponse?) = ShopProductRestrictionType.getForProduct(product)

    override fun initUI() {
        super.initUI()
    }

    /**
     * The checks run in order: recipients, then gift count, then owned quantity. The first failing
     * check alerts or shows a dialog and returns before any backend call.
     */
    override fun onNextPressed() {
        hideKeyboard()
        val product = product ?: return
        val recipientType = recipientType
        val recipients = when (recipientType) {
            // ME sends to the stored current user, and the !! throws if no user is stored.
            ShopRecipientType.ME -> listOf(Pref.user!!)
            else -> shopReceiverSelectedMembers?.localItems
        }.orEmpty()
        if (recipients.isEmpty()) {
            alert("Select the recipient for the distribution")
            return
        }
        val giftsNumber = selectedGiftsNumber?.value
        if (giftsNumber == null) {
            alert("Select the gifts number to distribute")
            return
        }
        // Every recipient gets giftsNumber items. For example, 3 recipients times 2 gifts needs 6,
        // so an owned quantity of 5 opens the not-enough dialog. A null quantity counts as 0.
        val itemsRequired = recipients.size * giftsNumber
        val quantity = product.details?.quantity ?: 0
        if (itemsRequired > quantity) {
            // The dialog callback switches a foreground shop to the PROMOTIONS category.
            PaymentDialogsManager.notEnoughItemsToDistribute(childFragmentManager) {
                (rvInfo.activity?.foregroundFragment() as? ShopFragment)?.loadNewCategory(ShopCategoryType.PROMOTIONS)
            }
            return
        }
        val message = shopRecipientSelectionDescription?.text?.toString()
        showOrHideProgress(true)
        // The request is added to subscriptions, and the progress indicator is hidden in both the
        // success and the error callback.
        subscriptions.add(BackendManager.distributeProduct(product.id, recipients, giftsNumber,
                isAnonymous, message).subscribe({
            showOrHideProgress(false)
            // Only an explicit false counts as failure; a null success flag is treated as success.
            // The response message is wrapped in an Exception for the error screen.
            if (it.success != false) {
                refreshProfileInfo()
            } else {
                onDistributeFailed(Exception(it.message))
            }
        }, {
            showOrHideProgress(false)
            it.printStackTrace()
            onDistributeFailed(it)
        }))
    }

    /**
     * Reloads the user after distribution so the stored user and the main activity's user display
     * are current.
     */
    private fun refreshProfileInfo() {
        showOrHideProgress(true)
        subscriptions.add(BackendManager.getUserInfo().subscribe({
            showOrHideProgress(false)
            Pref.user = it
            rvInfo.mainActivity?.displayCurrentUserInfo()
            onProductDistributed()
        }, {
            showOrHideProgress(false)
            // The distribution already succeeded, so a failed profile reload still leads to the
            // success screen.
            it.printStackTrace()
            // Continue without updating the user account
            onProductDistributed()
        }))
    }

    private fun onProductDistributed() {
        val details = purchaseDetails.copy()
        val nestedFragment = ShopSuccessDistributeFragment::class.java.newInstance()
        val bundle = Bundle(1)
        bundle.putSerializable("arg_details", details)
        nestedFragment.arguments = bundle
        gotoNestedFragment(nestedFragment, 1)
    }

    private fun onDistributeFailed(throwable: Throwable) {
        // The error screen shows the throwable's localized message, which can be null.
        val nestedFragment = ShopErrorFragment.newInstance(purchaseDetails, throwable.localizedMessage)
        gotoNestedFragment(nestedFragment)
    }
}
