/*
 * Success screen after a membership purchase whose Next button leaves the shop, going to a new
 * SingFragment after the base Next handling.
 */
package com.ss.scenes.payment.workflow.success

import com.ss.R
import com.ss.common.extensions.getStringFromApp
import com.ss.scenes.sing.SingFragment

class ShopSuccessMembershipFragment : _BaseShopSuccessFragment() {

    override val successTitle get() = getStringFromApp(R.string.purchase_complete)

    override val successSubTitle: String?
        get() {
            // The thank-you subtitle appears unless the recipient is the current user; a null
            // recipient also gets it.
            return if (purchaseDetails.recipient?.isCurrent() ?: false) null
            else getStringFromApp(R.string.thank_for_generosity)
        }

    override fun getNextButtonText(): String = getStringFromApp(R.string.start_singing)

    override fun onNextPressed() {
        super.onNextPressed()

        // Back to singing
        val singFragment = SingFragment()
        rvInfo.activity.gotoFragment(singFragment, -1)
    }
}
