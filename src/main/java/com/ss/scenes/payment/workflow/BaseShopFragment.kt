/*
 * Base for the steps of a shop purchase flow that run nested inside ShopFragment. Each step
 * receives a ShopPurchaseDetails through its arguments and reads it lazily through
 * purchaseDetails. A step may replace the details with an updated copy and hand them to the next
 * step built by newInstance. Navigation, back-stack popping and parent scrolling go to the
 * activity's foreground fragment cast to ShopFragment. Two shared error dialogs offer a
 * contact-support action.
 */
package com.ss.scenes.payment.workflow

import android.os.Bundle
import android.view.View
import com.ss.R
import com.ss.common.backend.api.ShopPurchaseDetails
import com.ss.common.extensions.getColorFromApp
import com.ss.common.extensions.getStringFromApp
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.base.BaseUIDialogFragment
import com.ss.scenes.messages.ContactSupportManager
import com.ss.scenes.payment.ShopFragment

abstract class BaseShopFragment : BaseMainFragment() {

    companion object {
        const val ARG_DETAILS = "arg_details"

        /**
         * Builds the step through its no-argument constructor by reflection, so every subclass
         * needs one, and stores the details as a Serializable argument under ARG_DETAILS.
         */
        inline fun <reified T : BaseShopFragment> newInstance(details: ShopPurchaseDetails) : T =
            T::class.java.newInstance().apply {
                arguments = Bundle(1).apply {
                    putSerializable(ARG_DETAILS, details)
                }
            }
    }

    private var _purchaseDetails: ShopPurchaseDetails? = null

    /**
     * Reads the argument once and caches it, and the setter replaces only the cached value, not
     * the fragment's arguments; requireArguments throws when the fragment was created without
     * arguments.
     */
    var purchaseDetails: ShopPurchaseDetails
        get() {
            if (_purchaseDetails == null) {
                _purchaseDetails = requireArguments().getSerializable(ARG_DETAILS) as ShopPurchaseDetails
            }

            return _purchaseDetails!!
        }
        set(value) {
            _purchaseDetails = value
        }

    /**
     * Calls this class's private initUI; subclasses call super and then run their own private
     * initUI, which does not override this one.
     */
    override fun initContents() {
        initUI()
    }

    protected fun gotoNestedFragment(fragment: BaseShopFragment, popCount: Int = 0) {
        // Any failure here is printed and swallowed, including the foreground fragment not being a
        // ShopFragment, so the current step simply stays on screen.
        try {
            val shopFragment = rvInfo.activity.foregroundFragment() as ShopFragment
            shopFragment.gotoNestedFragment(
                fragment,
                popCount,
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    protected fun popBackStack(popCount: Int = 1) {
        // Unlike gotoNestedFragment, a failed cast here propagates to the caller.
        val shopFragment = rvInfo.activity.foregroundFragment() as ShopFragment
        shopFragment.popNestedBackStack(popCount)
    }

    protected fun scrollParentToPosition(x: Int = 0, y: Int = 0, isSmooth: Boolean = false) {
        val shopFragment = rvInfo.activity.foregroundFragment() as ShopFragment
        shopFragment.scrollContentToPosition(x, y, isSmooth)
    }

    protected fun showItemAlreadyOwnedError(isSubscription: Boolean) {
        showShopErrorDialog {
            it.titleText = getStringFromApp(R.string.oops)
            it.contentText = if (isSubscription) {
                getStringFromApp(R.string.in_app_subscription_already_purchased_message)
            } else {
                getStringFromApp(R.string.in_app_purchase_already_purchased_message)
            }
            it.okButtonText = getStringFromApp(R.string.contact_support)
            it.onOkClickListener = View.OnClickListener {
                ContactSupportManager.contactSupport(this)
            }
        }
    }

    protected fun showAlreadyHasRecurringSubscriptionError() {
        showShopErrorDialog {
            it.titleText = getStringFromApp(R.string.oops)
            it.contentText = getStringFromApp(R.string.in_app_recurring_subscription_already_purchased_message)
            it.okButtonText = getStringFromApp(R.string.contact_support)
            it.onOkClickListener = View.OnClickListener {
                ContactSupportManager.contactSupport(this)
            }
        }
    }

    private fun showShopErrorDialog(prepareContent: (BaseUIDialogFragment) ->Unit) {
        // The defaults are set first so prepareContent can override any of them, and the dialog is
        // shown on the child fragment manager without a tag.
        BaseUIDialogFragment().apply {
            pulseIconRes = R.drawable.ic_error_cross
            pulseIconColor = getColorFromApp(R.color.ss_red_light_light)
            isCancelButtonVisible = true

            prepareContent.invoke(this)
        }.show(childFragmentManager, null)
    }

    open val prevButtonText : String = getStringFromApp(R.string.back)
    open fun getNextButtonText(): String? = null
    open val hasNavigationButtons : Boolean = true

    open fun onNextPressed() {
        hideKeyboard()
    }

    private fun initUI() {
    }
}
