/*
 * Drives the landing step of a shop purchase: it fills a header panel from the current category
 * and lists that category's products in a vertical grid. Picking a product stores it, and the flow
 * moves on at once when the screen has no navigation buttons; otherwise the next button does it.
 * Moving on fetches the product's full details from the backend and rebuilds the shared
 * purchaseDetails from them. It then opens the next page by category: a confirm page for
 * memberships, a recipient page for GMG, and a packages or recipient page for the rest. Each page
 * gets the details under "arg_details".
 */
package com.ss.scenes.payment.workflow.landing

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.ss.R
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.getShopProductDetails
import com.ss.common.backend.api.PaymentType
import com.ss.common.backend.api.ShopProductResponse
import com.ss.common.backend.api.ShopPurchaseDetails
import com.ss.common.extensions.alert
import com.ss.common.extensions.loadImg
import com.ss.scenes.base.rv.widget.ShopProductsRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.payment.ShopCategoryType
import com.ss.scenes.payment.workflow.BaseShopFragment
import com.ss.scenes.payment.workflow.ShopConfirmFragment
import com.ss.scenes.payment.workflow.ShopPackagesFragment
import com.ss.scenes.payment.workflow.recipient.ShopRecipientFragment
import com.ss.scenes.payment.workflow.recipient.ShopRecipientGmgFragment

abstract class _BaseShopLandingFragment : BaseShopFragment() {

    /**
     * Throws if purchaseDetails has no category, so the shared details must carry one before any
     * method here reads it.
     */
    protected val category: ShopCategoryType
            get() = purchaseDetails.category!!

    override fun getLayoutRes() = R.layout.fragment_shop_landing

    /**
     * Each view getter looks the view up on every read and gives null while no view exists, which
     * is why callers use safe calls.
     */
    val shopCategoryProductPanelIcon: ImageView?
            get() = view?.findViewById(R.id.shopCategoryProductPanelIcon)

    val shopCategoryProductPanelContainer: View?
            get() = view?.findViewById(R.id.shopCategoryProductPanelContainer)

    val shopCategoryProductPanelTitle: TextView?
            get() = view?.findViewById(R.id.shopCategoryProductPanelTitle)

    val shopCategoryProductPanelSubTitle: TextView?
            get() = view?.findViewById(R.id.shopCategoryProductPanelSubTitle)

    val shopCategoryProductsRV: ShopProductsRecyclerView?
            get() = view?.findViewById(R.id.shopCategoryProductsRV)

    /**
     * Set by onProductSelected and read by prepareOrder; it stays null until the user taps an
     * item.
     */
    protected var selectedProduct: ShopProductResponse? = null

    override fun initContents() {
        super.initContents()

        initUI()
    }

    /** Load initial UI */
    open fun initUI() {

        val category = category ?: return

        category.icon?.let {
            shopCategoryProductPanelIcon?.loadImg(it, true)
        }
        val title = category.titleLanding

        shopCategoryProductPanelContainer?.visibility = View.VISIBLE
        shopCategoryProductPanelTitle?.setText(title)

        // The subtitle is shown only when the category has one; otherwise it is set to GONE so it
        // takes no space.
        category.subTitleLanding?.let {

            shopCategoryProductPanelSubTitle?.visibility = View.VISIBLE
            shopCategoryProductPanelSubTitle?.setText(it)
        } ?:
        shopCategoryProductPanelSubTitle?.let {
            it.visibility = View.GONE
        }

        shopCategoryProductsRV?.let {

            // Adapter, layout manager and items are cleared before setup, so a repeated initUI
            // starts the list from a blank state instead of adding to the old items.
            it.rv.adapter = null
            it.rv.layoutManager = null
            it.items.clear()
            it.shopCategory = this.category
            // The list gets the activity's nested scroll container, which is null if the activity
            // has no view with that id.
            it.wireScrollListener(activity?.findViewById<NestedScrollView>(R.id.shopNestedFragmentsScrollContainer))
            it.onItemsInteractionListener = object :
                    _BaseRecyclerView.ItemsInteractionListener<ShopProductResponse> {
                override fun onItemSelected(item: ShopProductResponse) {
                    onProductSelected(item)
                }
            }

            val orientation =
                    Constants.VERT
            // The category's columnCount sets the grid width, and start then loads the items using
            // rvInfo.
            it.initRecyclerView(orientation, category.columnCount)
            it.start(rvInfo)
        }

    }

    open fun onProductSelected(item: ShopProductResponse) {

        selectedProduct = item

        // With navigation buttons the user must press next; without them a tap alone continues.
        if (!hasNavigationButtons) {
            onNextPressed()
        }
    }

    override fun onNextPressed() {
        super.onNextPressed()

        prepareOrder()
    }

    private fun prepareOrder() {

        // Without a selection the user gets an alert and nothing is fetched.
        selectedProduct ?: run {

            alert("Select the product to purchase")
            return
        }

        onOrderPrepared(selectedProduct!!)
    }

    private fun onOrderPrepared(product: ShopProductResponse) {

        // Progress is hidden in both the success and error callbacks, and the subscription is kept
        // in subscriptions with the fragment's others.
        showOrHideProgress(true)

        subscriptions.add(
                BackendManager.getShopProductDetails(product.id)
                        .subscribe({

                            showOrHideProgress(false)

                            navigateToNextScreen(it)

                        }, {

                            showOrHideProgress(false)

                            it.printStackTrace()
                            alert(it.localizedMessage)
                        })
        )
    }

    private fun navigateToNextScreen(product: ShopProductResponse) {

        // The new details keep the current category, payment methods and initial recipient but
        // take product and options from the fetched response, dropping any other field set
        // earlier.
        val category = purchaseDetails.category
        val methods = purchaseDetails.paymentMethods
        val options = product.options

        val recipient = purchaseDetails.initialRecipient

        var details = ShopPurchaseDetails(
                category,
                product,
                options,
                initialRecipient = recipient,
                paymentMethods = methods
        )

        purchaseDetails = details

        // this.category reads the details just replaced, so it matches the category copied above.
        val fragmentPage: BaseShopFragment? = when (this.category) {
            ShopCategoryType.MERCHANDISE -> {

                alert("Open shop for the merch")
                null
            }
            ShopCategoryType.MEMBERSHIP -> {

                val user = Pref.user
                val payType = PaymentType.AUTO_RENEWING
                // Memberships skip the recipient step: the copy sets quantity 1, the stored user,
                // auto-renewing payment, and false and null for the next two positional fields.
                details = details.copy(
                        category,
                        product,
                        options,
                        1,
                        user,
                        recipient,
                        payType,
                        false,
                        null,
                        methods)

                purchaseDetails = details

                val conf: BaseShopFragment = ShopConfirmFragment::class.java.newInstance()
                val args = Bundle(1)
                args.putSerializable("arg_details", details)
                conf.arguments = args

                conf
            }
            ShopCategoryType.GMG -> {

                val gmg: BaseShopFragment = ShopRecipientGmgFragment::class.java.newInstance()
                val args = Bundle(1)
                args.putSerializable("arg_details", details)
                gmg.arguments = args

                gmg
            }
            else -> {

                // show packages, or the recipient page if there are none
                val options = product.options

                // For example, a product whose options are null or empty goes to the recipient
                // page, while one with two options goes to the packages page.
                if (options.isNullOrEmpty()) {
                    val recip: BaseShopFragment = ShopRecipientFragment::class.java.newInstance()
                    val args = Bundle(1)
                    args.putSerializable("arg_details", details)
                    recip.arguments = args

                    recip
                } else {
                    val packs: BaseShopFragment = ShopPackagesFragment::class.java.newInstance()
                    val args = Bundle(1)
                    args.putSerializable("arg_details", details)
                    packs.arguments = args

                    packs
                }

            }
        }

        // Merchandise gives null after its alert, so no page is opened.
        fragmentPage ?: return

        gotoNestedFragment(fragmentPage)
    }

}
