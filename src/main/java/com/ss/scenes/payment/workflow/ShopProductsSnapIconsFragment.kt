/*
 * Lets the user pick one snapicon product for the recipient held in purchaseDetails and pay for it
 * with credits. initContents builds the product list, a link to the credits category, the
 * recipient's profile and the selected-product summary, and tapping a row stores it in
 * selectedProduct and redraws the summary. When the next button is pressed, prepareOrder checks
 * the selection, the recipient and the cached user's credit balance. Then onOrderReady charges the
 * order, refreshProfileInfo reloads the user and onOrderCharged opens the success screen. A failed
 * charge opens the error screen instead.
 */
package com.ss.scenes.payment.workflow

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.ss.R
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ShopProductResponse
import com.ss.common.backend.api.UserResponse
import com.ss.common.backend.chargeShopOrder
import com.ss.common.backend.payment.CreditsManager
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.prepareForPremiumUser
import com.ss.common.extensions.prepareForUser
import com.ss.common.extensions.showOrHide
import com.ss.common.extensions.alert
import com.ss.common.extensions.appendLinkSpan
import com.ss.common.extensions.getStringFromApp
import com.ss.scenes.base.rv.widget.ShopProductsRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.payment.ShopCategoryType
import com.ss.scenes.payment.ShopFragment
import com.ss.scenes.payment.dialog.PaymentDialogsManager
import com.ss.scenes.payment.workflow.error.ShopErrorFragment
import com.ss.scenes.payment.workflow.success.ShopSuccessSnapIconsFragment

class ShopProductsSnapIconsFragment : BaseShopFragment() {

    /**
     * Null until the user taps a row; it drives both the summary and the order, and initUI hands
     * it to the list as its selected item.
     */
    private var selectedProduct: ShopProductResponse? = null
    override val hasNavigationButtons: Boolean = true
    override fun getNextButtonText(): String = getStringFromApp(R.string.purchase)

    /**
     * Each getter looks the view up again on every access, so it returns null before the view
     * exists or after it is destroyed; every use therefore goes through a safe call.
     */
    val shopSnapIconsProductsRV : ShopProductsRecyclerView? get() =view?.findViewById(R.id.shopSnapIconsProductsRV)
    val shopSnapIconsPurchaseCredits : TextView? get() =view?.findViewById(R.id.shopSnapIconsPurchaseCredits)
    val shopSnapIconsProfileAvatar : ImageView? get() =view?.findViewById(R.id.shopSnapIconsProfileAvatar)
    val shopSnapIconsProfileUserName : TextView? get() =view?.findViewById(R.id.shopSnapIconsProfileUserName)
    val userInfoContainerView : View? get() =view?.findViewById(R.id.userInfoContainerView)

    val shopSnapIconsPurchaseContainer : View? get() =view?.findViewById(R.id.shopSnapIconsPurchaseContainer)
    val shopSnapIconsProfileIcon : ImageView? get() =view?.findViewById(R.id.shopSnapIconsProfileIcon)
    val shopSnapIconsProductTitle : TextView? get() =view?.findViewById(R.id.shopSnapIconsProductTitle)
    val shopSnapIconsProductPriceView : TextView? get() =view?.findViewById(R.id.shopSnapIconsProductPriceView)

    override fun getLayoutRes(): Int {
        return R.layout.fragment_shop_products_snapicons
    }

    /**
     * The list is wired before refreshProductUI runs, which on first display hides the purchase
     * container because nothing is selected yet.
     */
    override fun initContents() {
        super.initContents()
        initUI()
        preparePurchaseCreditsInfo()
        initUserProfileUI()
        refreshProductUI()
    }

    private fun initUI() {
        //User Interaction
        shopSnapIconsProductsRV?.apply {
            shopCategory = ShopCategoryType.SNAPICON
            selectedItem = selectedProduct
            // The scroll container is found through the hosting activity; if the activity or the
            // view is missing, null is passed.
            wireScrollListener(activity?.findViewById<NestedScrollView>(R.id.shopNestedFragmentsScrollContainer))
            onItemsInteractionListener = object : _BaseRecyclerView.ItemsInteractionListener<ShopProductResponse> {
                override fun onItemSelected(item: ShopProductResponse) {
                    selectedProduct = item
                    refreshProductUI()
                }
            }
            initRecyclerView(Constants.VERT, 1)
            start(this@ShopProductsSnapIconsFragment.rvInfo)
        }
    }

    private fun preparePurchaseCreditsInfo() {
        val purchaseCreditsSpannable = SpannableStringBuilder().apply {
            append("Need some credits? ")
            // A tap switches to the credits category, but only when the foreground fragment is a
            // ShopFragment; otherwise the tap does nothing.
            appendLinkSpan("Tap here to purchase") {
                (rvInfo.activity.foregroundFragment() as? ShopFragment)?.loadNewCategory(ShopCategoryType.CREDITS)
            }
        }
        shopSnapIconsPurchaseCredits?.apply {
            // Without LinkMovementMethod the clickable span would not receive taps.
            movementMethod = LinkMovementMethod.getInstance()
            setText(purchaseCreditsSpannable, TextView.BufferType.SPANNABLE)
        }
    }

    private fun initUserProfileUI() {
        // With no recipient the profile views keep whatever the layout gives them.
        val recipient = purchaseDetails.recipient ?: return
        //Profile info
        shopSnapIconsProfileAvatar?.loadImg(recipient.photo)
        shopSnapIconsProfileUserName?.prepareForPremiumUser(recipient)
        userInfoContainerView?.prepareForUser(recipient)
    }

    /**
     * Runs on start and after each selection. The title is fixed text, and the price falls back to
     * 100 when the product or its amount is null, so with nothing selected it reads "100 SingSnap
     * Credits".
     */
    private fun refreshProductUI() {
        val product = selectedProduct
        //Product container
        shopSnapIconsPurchaseContainer?.showOrHide(product != null)

        //Product Info
        shopSnapIconsProfileIcon?.apply {
            showOrHide(product != null)
            loadImg(product?.photo)
        }
        shopSnapIconsProductTitle?.apply {
            text = "1 Snapicon"
        }
        shopSnapIconsProductPriceView?.apply {
            text = StringBuilder().append(product?.amount_in_credits ?: 100).append(" SingSnap Credits").toString()
        }
    }

    override fun onNextPressed() {
        hideKeyboard()
        prepareOrder()
    }

    private fun prepareOrder() {
        val product = selectedProduct
        val recipient = purchaseDetails.recipient
        val currentUser = Pref.user

        // Checks run in order: product, then recipient, then balance, and the first failing check
        // stops the order.
        if (product == null) { alert("Select the snapicon to purchase"); return }
        if (recipient == null) { alert("Recipient is not selected"); return }

        // A missing cached user counts as 0 credits, so a product costing 100 (or one with no
        // amount, which also counts as 100) opens the purchase-credits dialog, whose OK action
        // switches to the credits category.
        val userCredits = currentUser?.credits ?: 0
        if(userCredits < (product.amount_in_credits ?: 100)) {
                PaymentDialogsManager.purchaseCredits(childFragmentManager, onOkClick = {
                    (rvInfo.activity.foregroundFragment() as? ShopFragment)?.loadNewCategory(ShopCategoryType.CREDITS)
                })
                return
            }

        onOrderReady(product, recipient)
    }


    private fun onOrderReady(product: ShopProductResponse, recipient: UserResponse) {
        // The processorName of a fresh CreditsManager is sent along with the order.
        val processor = CreditsManager()

        showOrHideProgress(true)
        // The charge is sent with a copy of purchaseDetails that carries the selected product, and
        // the subscription is kept in subscriptions.
        subscriptions.add(BackendManager.chargeShopOrder(purchaseDetails.copy(product = product), processor.processorName).subscribe({ res ->
            showOrHideProgress(false)
            // A null success counts as success; only an explicit false becomes a failure, carrying
            // the response message.
            if (res.success != false) {
                refreshProfileInfo()
            } else {
                onChargeFailed(Exception(res.message))
            }
        }, { error ->
            showOrHideProgress(false)
            error.printStackTrace()
            onChargeFailed(error)
        }))
    }

    private fun refreshProfileInfo(){
        showOrHideProgress(true)
        // The success screen opens whether this reload succeeds or fails. Only a successful reload
        // updates Pref.user and the displayed user info.
        subscriptions.add(BackendManager.getUserInfo().subscribe({ user ->
            showOrHideProgress(false)
            Pref.user = user // save new user data
            rvInfo.mainActivity.displayCurrentUserInfo()

            onOrderCharged()
        }, { error ->
            showOrHideProgress(false)
            error.printStackTrace()
            onOrderCharged()
        }))
    }

    private fun onOrderCharged(){
        val details = purchaseDetails.copy()
        // The fragment is created through its no-argument constructor, and the copied details are
        // passed as a Serializable under "arg_details".
        val f = ShopSuccessSnapIconsFragment::class.java.newInstance()
        f.arguments = Bundle(1).also { it.putSerializable("arg_details", details) }
        gotoNestedFragment(f, -1)
    }

    private fun onChargeFailed(error: Throwable) {
        // The error screen gets the throwable's localizedMessage, which may be null.
        gotoNestedFragment(ShopErrorFragment.newInstance(purchaseDetails, error.localizedMessage))
    }

}
