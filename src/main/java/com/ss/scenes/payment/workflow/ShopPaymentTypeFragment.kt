/*
 * Offers every PaymentType value as the payment method for the purchase, in declaration order,
 * with the first one preselected. On Next it requires a selection and copies it into
 * purchaseDetails. It then opens ShopConfirmFragment with the result.
 */
package com.ss.scenes.payment.workflow

import com.ss.R
import com.ss.common.Constants
import com.ss.common.backend.api.PaymentType
import com.ss.common.backend.api.ShopProductResponse
import com.ss.common.extensions.alert
import com.ss.scenes.base.rv.widget.PaymentTypesRecyclerView
import com.ss.scenes.payment.ShopCategoryType

class ShopPaymentTypeFragment : BaseShopFragment() {

    val shopPaymentsTypesRV : PaymentTypesRecyclerView?
        get() = view?.findViewById(R.id.shopPaymentsTypesRV)

    /**
     * Both accessors assert non-null and throw if the details lack that field.
     */
    private val category: ShopCategoryType
        get() = purchaseDetails.category!!

    private val product: ShopProductResponse
        get() = purchaseDetails.product!!

    override fun getLayoutRes(): Int
        = R.layout.fragment_shop_payment_type

    override fun initContents() {
        super.initContents()
        initUI()
    }

    private fun initUI() {
        context ?: return

        shopPaymentsTypesRV?.apply {
            // If the enum has no values, firstOrNull leaves nothing selected and Next only shows
            // the alert.
            val paymentTypes = PaymentType.values().toList()

            localItems = paymentTypes
            selectedItem = paymentTypes.firstOrNull()

            initRecyclerView(
                orientation = Constants.VERT,
            )

            start(this@ShopPaymentTypeFragment.rvInfo)
        }
    }

    override fun onNextPressed() {
        super.onNextPressed()

        val paymentType = shopPaymentsTypesRV?.selectedItem

        if (paymentType == null) {
            alert("Select the payment type")
            return
        }

        // Only paymentType changes; the product and the other fields carry over from the incoming
        // details.
        purchaseDetails = purchaseDetails.copy(
            paymentType = paymentType
        )

        gotoNestedFragment(
            BaseShopFragment.newInstance<ShopConfirmFragment>(
                purchaseDetails
            )
        )
    }
}
