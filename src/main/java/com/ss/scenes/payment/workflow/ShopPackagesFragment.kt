/*
 * Lets the user pick one package from the options carried in purchaseDetails, preselecting the
 * current product when it is among them. On Next it requires a selection and stores it as the
 * product, with quantity reset to 1. It then opens ShopConfirmFragment with the updated details.
 */
package com.ss.scenes.payment.workflow

import com.ss.R
import com.ss.common.Constants
import com.ss.common.backend.api.ShopProductResponse
import com.ss.common.extensions.alert
import com.ss.scenes.base.rv.widget.ShopPackagesRecyclerView

class ShopPackagesFragment : BaseShopFragment() {

    val shopPackagesRV : ShopPackagesRecyclerView?
        get() = view?.findViewById(R.id.shopPackagesRV)

    private val product: ShopProductResponse
        get() = purchaseDetails.product!!

    override fun getLayoutRes(): Int
        = R.layout.fragment_shop_packages

    override fun initContents() {
        super.initContents()
        initUI()
    }

    private fun initUI() {
        // Skips all setup when the fragment has no context.
        context ?: return

        shopPackagesRV?.apply {

            val optionsItems = purchaseDetails.optionsItems
            val selectedItem = purchaseDetails.product

            localItems = optionsItems?.filterNotNull()
            optionsItems?.apply {
                // The match uses equality, so a product that is not among the options leaves the
                // list without a preselection.
                if (contains(selectedItem)) {
                    this@ShopPackagesFragment.shopPackagesRV?.selectedItem = selectedItem
                }
            }

            initRecyclerView(
                orientation = Constants.VERT,
            )

            start(this@ShopPackagesFragment.rvInfo)
        }
    }

    override fun onNextPressed() {
        super.onNextPressed()
        updateOrder()
    }

    private fun updateOrder() {
        val selectedPackage = shopPackagesRV?.selectedItem

        // Nothing is stored and no navigation happens until a package is selected.
        if (selectedPackage == null) {
            alert("Select the package to purchase")
            return
        }

        onOrderUpdated(
            selectedPackage = selectedPackage
        )
    }

    private fun onOrderUpdated(selectedPackage: ShopProductResponse) {
        // The updated copy is cached in this step and also becomes the next step's arguments.
        purchaseDetails = purchaseDetails.copy(
            product = selectedPackage,
            quantity = 1
        )

        gotoNestedFragment(
            BaseShopFragment.newInstance<ShopConfirmFragment>(
                purchaseDetails
            )
        )
    }
}
