/*
 * Runs the confirmation step of the shop purchase: it shows a summary of the chosen product, lets
 * the user pick Google Play or credits as the payment method, and performs the charge. refreshData
 * fetches the backend purchase total and, when the product has a Google product id, the Google
 * Play product details; refreshPurchaseTotalUI then redraws the summary from those two cached
 * fields. initPaymentMethods maps each method to its container and preselects the first supported
 * one. Pressing next goes through tryToConfirmPurchase to either the Google Play billing flow or a
 * backend credits charge. A successful charge reloads the user profile and opens a
 * category-specific success screen; failures and pending purchases open error or pending screens.
 */
package com.ss.scenes.payment.workflow

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.github.florent37.viewanimator.ViewAnimator
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.log.logd
import com.ss.R
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.GoogleBillingPaymentException
import com.ss.common.backend.api.GooglePendingHistoryPurchase
import com.ss.common.backend.api.GooglePlayProduct
import com.ss.common.backend.api.GooglePlayProductType
import com.ss.common.backend.api.ItemAlreadyOwnedException
import com.ss.common.backend.api.PaymentMethodType
import com.ss.common.backend.api.PaymentPendingException
import com.ss.common.backend.api.PaymentType
import com.ss.common.backend.api.ShopTotalResponse
import com.ss.common.backend.chargeShopOrder
import com.ss.common.backend.getPurchaseTotal
import com.ss.common.backend.payment.BasePaymentManager
import com.ss.common.backend.payment.CreditsManager
import com.ss.common.backend.payment.GoogleBillingManager
import com.ss.common.backend.payment.GoogleBillingPendingPurchasesManager
import com.ss.common.backend.payment.TokenModel
import com.ss.common.extensions.alert
import com.ss.common.extensions.appendLinkSpan
import com.ss.common.extensions.getColorFromApp
import com.ss.common.extensions.getStringFromApp
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.BaseUIDialogFragment
import com.ss.scenes.payment.ShopCategoryType
import com.ss.scenes.payment.ShopFragment
import com.ss.scenes.payment.dialog.PaymentDialogsManager
import com.ss.scenes.payment.workflow.error.GooglePlayBillingErrorFragment
import com.ss.scenes.payment.workflow.error.ShopErrorFragment
import com.ss.scenes.payment.workflow.pending.GooglePlayBillingPendingFragment
import com.ss.scenes.payment.workflow.success.ShopSuccessCreditsFragment
import com.ss.scenes.payment.workflow.success.ShopSuccessDistributeFragment
import com.ss.scenes.payment.workflow.success.ShopSuccessGmgFragment
import com.ss.scenes.payment.workflow.success.ShopSuccessMembershipFragment
import com.ss.scenes.payment.workflow.success.ShopSuccessPromotionsFragment
import com.ss.scenes.payment.workflow.success.ShopSuccessSnapIconsFragment

class ShopConfirmFragment: BaseShopFragment() {
    /**
     * Backend totals such as tax, fees and credits. Stays null until the request in refreshData
     * succeeds, so until then the summary rows show empty text or are hidden.
     */
    private var purchaseTotal: ShopTotalResponse? = null
    /**
     * Google Play details including the localized price. Stays null when the product has no Google
     * id or the lookup failed; the membership type line then falls back to the backend
     * formattedItem.
     */
    internal var purchaseGooglePlayProduct: GooglePlayProduct? = null

    /**
     * Filled in initPaymentMethods. Its keys are the two methods the layout has containers for,
     * whether or not the product supports them.
     */
    private var paymentMethods: Map<PaymentMethodType, ViewGroup> = emptyMap()
    /**
     * The current choice. It is null when no method is supported, and tryToConfirmPurchase then
     * shows an alert instead of charging.
     */
    private var selectedMethod: Pair<PaymentMethodType, ViewGroup>? = null

    /**
     * True only while the Google Play flow runs. refreshData returns early during that time, so
     * the totals are not reloaded and the progress indicator is not toggled mid-purchase.
     */
    private var isPaymentInProgress = false

    /**
     * Recomputed from purchaseDetails on every access, starting from the backend-supplied methods
     * (empty when null). Example: methods [GOOGLE_PLAY, CREDITS], google_product_id "" and
     * amount_in_credits 50 give [CREDITS]. Order matters because initPaymentMethods preselects the
     * first entry.
     */
    private val supportedMethods get() = (purchaseDetails.paymentMethods ?: listOf()).toMutableList().also { result ->
        // Remove GooglePlay if product doesnt have google product id
        if (purchaseDetails.product?.google_product_id.isNullOrEmpty()) {
            result -= PaymentMethodType.GOOGLE_PLAY
        }

        // Remove credits if the product has no price in credits
        if ((product.amount_in_credits ?: 0) <= 0) {
            result -= PaymentMethodType.CREDITS
        }
    }.toList()

    /**
     * initUI and the first summary draw run before any data has loaded, so the summary starts out
     * with null totals. refreshData later redraws it.
     */
    override fun initContents() {
        super.initContents()
        this.initUI()
        this.refreshPurchaseTotalUI()
        this.initPaymentMethods()
    }

    override fun getNextButtonText() = getStringFromApp(R.string.purchase)

    override fun getLayoutRes() = R.layout.fragment_shop_payment_confirm

    /**
     * Both throw if earlier steps left purchaseDetails without a category or product.
     */
    private val category get() = purchaseDetails.category!!
    private val product get() = purchaseDetails.product!!

    /**
     * Each accessor looks the view up again on every use and returns null once the fragment has no
     * view, which is why callers use safe calls.
     */
    val shopPaymentConfirmTitle get() = view?.findViewById<TextView>(R.id.shopPaymentConfirmTitle)
    val shopPaymentChangeTypeButton get() = view?.findViewById<View>(R.id.shopPaymentChangeTypeButton)

    val shopPaymentConfirmProductTitle get() = view?.findViewById<TextView>(R.id.shopPaymentConfirmProductTitle)
    val shopPaymentConfirmProductTitleDetails get() = view?.findViewById<TextView>(R.id.shopPaymentConfirmProductTitleDetails)

    val shopPaymentConfirmProductTypeContainer get() = view?.findViewById<View>(R.id.shopPaymentConfirmProductTypeContainer)
    val shopPaymentConfirmProductTypeDetails get() = view?.findViewById<TextView>(R.id.shopPaymentConfirmProductTypeDetails)

    val shopPaymentConfirmProductTaxContainer get() = view?.findViewById<View>(R.id.shopPaymentConfirmProductTaxContainer)
    val shopPaymentConfirmProductTaxDetails get() = view?.findViewById<TextView>(R.id.shopPaymentConfirmProductTaxDetails)

    val shopPaymentConfirmProductFeeContainer get() = view?.findViewById<View>(R.id.shopPaymentConfirmProductFeeContainer)
    val shopPaymentConfirmProductFeeDetails get() = view?.findViewById<TextView>(R.id.shopPaymentConfirmProductFeeDetails)

    val shopPaymentConfirmProductPriceContainer get() = view?.findViewById<View>(R.id.shopPaymentConfirmProductPriceContainer)
    val shopPaymentConfirmProductPriceDetails get() = view?.findViewById<TextView>(R.id.shopPaymentConfirmProductPriceDetails)

    val shopPaymentPriceContainer get() = view?.findViewById<View>(R.id.shopPaymentPriceContainer)
    val shopPaymentGooglePlayPriceContainer get() = view?.findViewById<View>(R.id.shopPaymentGooglePlayPriceContainer)
    val shopGooglePlayPaymentPriceView get() = view?.findViewById<TextView>(R.id.shopGooglePlayPaymentPriceView)
    val shopPaymentGooglePlayOriginalPriceContainer get() = view?.findViewById<View>(R.id.shopPaymentGooglePlayOriginalPriceContainer)
    val shopGooglePlayPaymentOriginalPriceView get() = view?.findViewById<TextView>(R.id.shopGooglePlayPaymentOriginalPriceView)
    val shopPaymentPriceCreditsContainer get() = view?.findViewById<View>(R.id.shopPaymentPriceCreditsContainer)
    val shopPaymentPriceCreditsView get() = view?.findViewById<TextView>(R.id.shopPaymentPriceCreditsView)
    val shopPaymentDiscountContainer get() = view?.findViewById<View>(R.id.shopPaymentDiscountContainer)

    val shopPaymentTermsView get() = view?.findViewById<TextView>(R.id.shopPaymentTermsView)

    val paymentMethodGooglePlayContainer get() = view?.findViewById<ViewGroup>(R.id.paymentMethodGooglePlayContainer)
    val paymentMethodCreditsContainer get() = view?.findViewById<ViewGroup>(R.id.paymentMethodCreditsContainer)

    /**
     * Returns early when the fragment is detached, because the title and the terms text need a
     * context.
     */
    private fun initUI() {
        if (context == null) {
            return
        }
        val category = category
        shopPaymentConfirmTitle?.setText(category.confirmTitle)
        // The change-type button is always hidden on this screen.
        shopPaymentChangeTypeButton?.apply {
            purchaseDetails.recipient
            visibility = View.GONE
        }
        this.prepareTermsInfo()
    }

    /**
     * The backend total is requested first. Google Play details are fetched only if
     * prepareGooglePlayProduct yields a product. Every terminal path hides the progress indicator
     * and redraws the summary. If the total fails, the user sees an alert and the screen pops
     * back. If only the Google lookup fails, the summary is still drawn from backend values before
     * an error dialog offers a way back.
     */
    override fun refreshData() {
        if (isPaymentInProgress) {
            return
        }
        showOrHideProgress(true)
        subscriptions.add(BackendManager.getPurchaseTotal(
            purchaseDetails.product!!.id,
            purchaseDetails.quantity!!,
            purchaseDetails.paymentType?.isRecurring
        ).subscribe({ result ->
            purchaseTotal = result
            // The nested request goes into the same subscriptions container as the outer one.
            this.prepareGooglePlayProduct()?.also { googlePlayProduct ->
                subscriptions.add(GoogleBillingManager().getFullProductInfo(googlePlayProduct).subscribe({ productDetail ->
                    purchaseGooglePlayProduct = productDetail
                    showOrHideProgress(false)
                    refreshPurchaseTotalUI()
                }, { t ->
                    showOrHideProgress(false)
                    refreshPurchaseTotalUI()
                    t.printStackTrace()
                    // Falls back to an empty message when the throwable has no localized message.
                    showFailedToLoadInfoError(t.localizedMessage ?: "")
                }))

            } ?: kotlin.run {
                // No Google product exists, so the summary uses backend totals only.
                showOrHideProgress(false)
                refreshPurchaseTotalUI()
            }


        }, { ex ->
            showOrHideProgress(false)
            ex.printStackTrace()
            alert(ex.localizedMessage)
            popBackStack()
        }))
    }

    /**
     * Error dialog whose OK handler pops back off the confirm screen. A cancel handler that also
     * pops back is set, though the cancel button is hidden.
     */
    private fun showFailedToLoadInfoError(errorMessage: String) {
        BaseUIDialogFragment().apply {
            pulseIconRes = R.drawable.ic_error_cross
            pulseIconColor = getColorFromApp(R.color.ss_red_light_light)
            titleText = getStringFromApp(R.string.oops)
            contentText = errorMessage
            okButtonText = getStringFromApp(R.string.ok)
            isCancelButtonVisible = false
            onOkClickListener = View.OnClickListener {
                popBackStack()
            }
            onCancelClickListener = View.OnClickListener {
                popBackStack()
            }
        }.apply {
            show(this@ShopConfirmFragment.childFragmentManager, null)
        }
    }

    /**
     * Reads local snapshots of both cached fields, so it can be called any number of times,
     * including before data arrives, when both are null.
     */
    internal fun refreshPurchaseTotalUI() {
        val purchaseTotal = purchaseTotal
        val purchaseGooglePlayProduct = purchaseGooglePlayProduct

        // The labels are hard-coded strings, not string resources.
        shopPaymentConfirmProductTitle?.text = when(category) {
            ShopCategoryType.MEMBERSHIP -> {
                "Package:"
            }
            ShopCategoryType.GMG -> "Package:"
            else -> "Product:"
        }

        shopPaymentConfirmProductTitleDetails?.text = when(category) {
            ShopCategoryType.MEMBERSHIP -> {
                getStringFromApp(R.string.shop_membership)
            }
            ShopCategoryType.GMG -> getStringFromApp(R.string.shop_membership)
            ShopCategoryType.PROMOTIONS -> {
                // Prefixes the quantity unless the name already contains it as a substring.
                // Quantity 5 with the name "Boosts" gives "5 Boosts". Quantity 1 with the name "10
                // Boosts" stays unchanged because "1" is found inside "10".
                if (product.name.contains(product.quantity.toString())) { product.name } else { "${product.quantity} ${product.name}" }
            }
            // Credits label followed by the quantity; quantity 100 gives the label plus " 100".
            ShopCategoryType.CREDITS -> getStringFromApp(R.string.singsnap_credits) + " " + product.quantity
            else -> product.name
        }

        shopPaymentConfirmProductTypeContainer?.also {
            // The type row appears only for membership and GMG.
            it.showOrHide((category == ShopCategoryType.MEMBERSHIP || category == ShopCategoryType.GMG))
        }
        shopPaymentConfirmProductTypeDetails?.text = when(category) {
            ShopCategoryType.MEMBERSHIP -> {
                val durationAdjective = product.membershipDuration?.type?.adjective.orEmpty()
                // The check != false treats a null paymentType or null isRecurring as recurring.
                // In that case the line shows the price, preferring the Google Play price over the
                // backend formattedItem; otherwise it shows " One-time". The leading space in both
                // branches joins them to the duration adjective.
                val typeAdjective = if (purchaseDetails.paymentType?.isRecurring != false) {
                    (" " + (purchaseGooglePlayProduct?.price ?: purchaseTotal?.formattedItem.orEmpty()))
                } else {
                    " One-time"
                }
                durationAdjective + typeAdjective
            }
            ShopCategoryType.GMG -> {
                val durationAdjective = product.membershipDuration?.type?.adjective.orEmpty()
                // GMG is always labelled one-time; the string template supplies the separating
                // space.
                val typeAdjective = "One-time"
                "$durationAdjective $typeAdjective"
            }
            else -> {
                null
            }
        }

        // The tax row is always hidden, although its text is still set below.
        shopPaymentConfirmProductTaxContainer?.also {
            it.showOrHide(false)
        }

        shopPaymentConfirmProductTaxDetails?.text = when(category) {
            else -> purchaseTotal?.formattedTax.orEmpty()
        }

        shopPaymentConfirmProductFeeContainer?.also {
            // The fee row shows only for non-promotion products with positive fees; null fees
            // count as 0.
            val hasFee = (category != ShopCategoryType.PROMOTIONS) && (purchaseTotal?.fees ?: 0) > 0
            it.showOrHide(hasFee)
        }
        shopPaymentConfirmProductFeeDetails?.text = when(category) {
            else -> purchaseTotal?.formattedFees.orEmpty()
        }

        shopPaymentConfirmProductPriceContainer?.also {
            // This row appears only for CREDITS and displays the Google Play price.
            val isRecurring = when (category) {
                ShopCategoryType.CREDITS -> {
                    true
                }
                else -> false
            }
            it.showOrHide(isRecurring)
        }

        shopPaymentConfirmProductPriceDetails?.text = when(category) {
            else -> purchaseGooglePlayProduct?.price.orEmpty()
        }

        // Set to 0 for PROMOTIONS and 1 otherwise. It is used only to keep the Google Play price
        // row hidden for promotions.
        val taxPrice = when(category) {
            ShopCategoryType.PROMOTIONS -> 0
            else -> 1
        }

        // The general price container is always hidden; the Google Play and credits rows are used
        // instead.
        shopPaymentPriceContainer?.visibility = View.GONE

        shopPaymentGooglePlayPriceContainer?.also {
            // Example: a non-promotion product whose Google details loaded shows the row; a
            // promotion never does.
            val isRecurring = taxPrice == 1 && purchaseGooglePlayProduct != null
            it.showOrHide(isRecurring)
        }
        shopGooglePlayPaymentPriceView?.text = purchaseGooglePlayProduct?.price.orEmpty()
        // The original-price row is always hidden, although its text is still filled.
        shopPaymentGooglePlayOriginalPriceContainer?.showOrHide(false)
        shopGooglePlayPaymentOriginalPriceView?.text = purchaseGooglePlayProduct?.originalPrice.orEmpty()

        shopPaymentPriceCreditsContainer?.also {
            // The credits price row shows when total_credits is positive; null counts as 0.
            val isRecurring = (purchaseTotal?.total_credits ?: 0) > 0
            it.showOrHide(isRecurring)
        }
        shopPaymentPriceCreditsView?.text = purchaseTotal?.formattedPriceCredits.orEmpty()
        shopPaymentDiscountContainer?.apply {
            visibility = View.GONE
        }
    }

    /**
     * Builds the terms sentence with a clickable span that opens the terms dialog.
     */
    private fun prepareTermsInfo() {
        val spannableString = SpannableStringBuilder().apply {
            append("By clicking Purchase you agree to ")
            appendLinkSpan("our terms and conditions.") {
                PaymentDialogsManager.showTermsDialog(childFragmentManager, {})
            }
            append(" Thank you for trusting our services")
        }
        shopPaymentTermsView?.apply {
            // LinkMovementMethod is what lets the link span receive taps inside the TextView.
            movementMethod = LinkMovementMethod.getInstance()
            setText(spannableString, TextView.BufferType.SPANNABLE)
        }
    }

    private fun initPaymentMethods() {
        if (context == null) {
            return
        }
        // Throws if the layout lacks either container. A map built with toMap iterates in list
        // order, so Google Play is always processed first.
        paymentMethods = listOf (
                PaymentMethodType.GOOGLE_PLAY to paymentMethodGooglePlayContainer!!,
                PaymentMethodType.CREDITS to paymentMethodCreditsContainer!!
        ).toMap()


        // Unsupported methods are hidden but stay in the map, so refreshMethodsUI still updates
        // them.
        paymentMethods.onEach { (type, ui) ->
            ui.showOrHide(type in supportedMethods)
        }

        // Preselects the first supported method, or leaves the selection null when there is none.
        selectedMethod = supportedMethods.firstOrNull()?.let { type ->
            paymentMethods[type]?.run {
                Pair(type, this)
            }
        }

        refreshMethodsUI()
    }

    /**
     * Redraws every container and attaches a fresh click listener to each.
     */
    private fun refreshMethodsUI() {
        if (context == null) {
            return
        }
        val selectedMethod = selectedMethod?.first

        paymentMethods.onEach { (type, ui) ->
            refreshMethod(ui, type, type == selectedMethod)
        }
    }

    /**
     * Looks up the icons and expandable section by ids shared across containers, so each method
     * container must use the same child ids.
     */
    private fun refreshMethod(container: ViewGroup, methodType: PaymentMethodType, isSelected: Boolean) {
        val selectedIcon = container.findViewById<View>(R.id.paymentMethodSelectedIcon)
        val unSelectedIcon = container.findViewById<View>(R.id.paymentMethodUnSelectedIcon)
        val expandableContainer = container.findViewById<View>(R.id.paymentMethodExpandableContainer)

        selectedIcon?.showOrHide(isSelected)
        unSelectedIcon?.showOrHide(!isSelected)
        expandableContainer?.showOrHide(isSelected)

        // Tapping the method that is already selected does nothing. Otherwise the tap stores the
        // new selection, slides its section open, scrolls so the container's bottom is in view,
        // and redraws all methods, which collapses the previously selected one.
        container.onClick {
            val selectedType = this@ShopConfirmFragment.selectedMethod?.first
            if (selectedType == methodType) {
                return@onClick
            }

            this@ShopConfirmFragment.selectedMethod = Pair(methodType, container)

            expandableContainer?.also { expandable ->
                expandable.visibility = View.VISIBLE
                ViewAnimator.animate(expandable)
                        .slideTop()
                        .duration(300)
                        .start()
            }

            scrollParentToPosition(0, container.bottom)

            refreshMethodsUI()
        }
    }

    /**
     * The base handler runs first, then the purchase attempt.
     */
    override fun onNextPressed() {
        super.onNextPressed()
        tryToConfirmPurchase()
    }

    private fun tryToConfirmPurchase() {
        val selectedMethod = selectedMethod ?: kotlin.run {
            alert("Select the payment method")
            return
        }

        // Auto-renewing purchases need an extra confirmation; the charge runs only if the dialog
        // invokes the callback.
        if (purchaseDetails.paymentType == PaymentType.AUTO_RENEWING) {
            PaymentDialogsManager.confirmAutoRenewing(childFragmentManager) {
                confirmPurchase(selectedMethod)
            }
        } else {
            confirmPurchase(selectedMethod)
        }
    }

    private fun confirmPurchase(selectedMethod: Pair<PaymentMethodType, ViewGroup>) {
        // Any other method type is ignored without feedback.
        when (selectedMethod.first) {
            PaymentMethodType.GOOGLE_PLAY -> {
                tryToPerformGooglePlayPayment()
            }
            PaymentMethodType.CREDITS -> {
                tryToPerformCreditsPayment()
            }
            else -> {
            }
        }
    }

    /**
     * Builds the billing descriptor, returning null only when google_product_id is null; a null
     * result skips the Google lookup in refreshData and makes tryToPerformGooglePlayPayment do
     * nothing. Spaces are stripped from the id. Non-auto-renewing GMG purchases append the
     * quantity (default 1) to googleProductIdWithoutQuantity, so quantity 3 gives that id followed
     * by ".3". Membership maps to SUBS and everything else to INAPP.
     */
    private fun prepareGooglePlayProduct(): GooglePlayProduct? {
        val productId = product.google_product_id?.filterNot {
            it == ' '
        } ?: return null
        val quantity = purchaseDetails.quantity ?: 1
        logd("GoogleBillingManager", "tryToPerformGooglePlayPayment before productId $productId")
        return GooglePlayProduct(
                if (purchaseDetails.paymentType == PaymentType.AUTO_RENEWING) {
                    productId
                } else {
                    when (purchaseDetails.category) {
                        ShopCategoryType.GMG -> {
                            "${product.googleProductIdWithoutQuantity}.$quantity"
                        }
                        else -> {
                            productId
                        }
                    }
                },
                when (purchaseDetails.category) {
                    ShopCategoryType.MEMBERSHIP -> GooglePlayProductType.SUBS
                    else -> GooglePlayProductType.INAPP
                },
                null
        )
    }

    /**
     * The flag is set before the flow starts and cleared in both callbacks. A non-null result
     * reloads the profile and opens the success screen; a null result only hides the progress
     * indicator.
     */
    private fun tryToPerformGooglePlayPayment() {
        val productInfo = prepareGooglePlayProduct() ?: return
        logd("GoogleBillingManager", "tryToPerformGooglePlayPayment after productId ${productInfo.productId}")
        isPaymentInProgress = true
        showOrHideProgress(true)
        subscriptions.add(GoogleBillingManager().fullPurchaseFlow(productInfo, purchaseDetails).subscribe({ result ->
            isPaymentInProgress = false
            logd("GoogleBillingManager", "ON_NEXT - ")
            showOrHideProgress(false)
            if (result != null) {
                refreshProfileInfo()
            }
        }, { t ->
            isPaymentInProgress = false
            logd("GoogleBillingManager", "ON_ERROR - ${t.localizedMessage}")
            showOrHideProgress(false)

            // Error routing: an owned item shows a message that depends on whether the product is
            // a subscription, a pending payment opens the pending screen, billing errors open the
            // Google Play error screen, and anything else opens the general error screen.
            when(t) {
                is ItemAlreadyOwnedException -> {
                    showItemAlreadyOwnedError(productInfo.type == GooglePlayProductType.SUBS)
                }
                is PaymentPendingException -> {
                    onGooglePlayBillingChargePending(t.pendingHistoryPurchase)
                }
                is GoogleBillingPaymentException -> {
                    onGooglePlayBillingChargeFailed(t)
                }
                else -> {
                    onChargeFailed(t)
                }
            }
        }))
    }

    /**
     * Compares the cached user credits with the product price, treating null as 0. Example: 20
     * credits against a price of 50 opens the buy-credits dialog, whose callback switches the shop
     * to the CREDITS category.
     */
    private fun tryToPerformCreditsPayment() {
        // Validate credits
        // Perform request
        val processorManager = CreditsManager()
        if ((Pref.user?.credits ?: 0) < (product.amount_in_credits ?: 0)) {
            PaymentDialogsManager.purchaseCredits(childFragmentManager) {
                (rvInfo.activity.foregroundFragment() as? ShopFragment)?.loadNewCategory(ShopCategoryType.CREDITS)
            }
        } else {
            showOrHideProgress(true)
            // The credits path has no external tokenization step; it passes a fixed TokenModel
            // straight on.
            onTokenAcquired(processorManager, TokenModel("token"))
        }
    }

    /**
     * A null token id stops the flow with the progress indicator hidden and nothing else shown.
     * The charge counts as successful unless response.success is explicitly false, so null counts
     * as success; false turns the response message into a failure.
     */
    private fun onTokenAcquired(processorManager: BasePaymentManager, token: TokenModel) {
        val tokenId = token.id
        if (tokenId == null) {
            showOrHideProgress(false)
            logd("PaymentsManager", "${processorManager.processorName} No token available")
            return
        }
        logd("PaymentsManager", "${processorManager.processorName} Payment requested")
        subscriptions.add(BackendManager.chargeShopOrder(
                purchaseDetails,
                processorManager.processorName,
                tokenId
        ).subscribe({ response ->
            showOrHideProgress(false)
            if (response.success != false) {
                refreshProfileInfo()
            } else {
                onChargeFailed(Exception(response.message))
            }
        }, { t ->
            showOrHideProgress(false)
            onChargeFailed(t)
        }))
    }

    /**
     * Both outcomes continue to onProductCharged, so a failed profile reload still leads to the
     * success screen after a completed charge.
     */
    private fun refreshProfileInfo() {
        showOrHideProgress(true)
        subscriptions.add(BackendManager.getUserInfo().subscribe({ response ->
            showOrHideProgress(false)
            Pref.user = response
            rvInfo.mainActivity.displayCurrentUserInfo()
            onProductCharged()
        }, { t ->
            showOrHideProgress(false)
            t.printStackTrace()
            onProductCharged()
        }))
    }

    private fun onProductCharged() {
        // Picks the success screen for the category; any other category falls back to the
        // membership screen.
        val fragment = when(purchaseDetails.category) {
            ShopCategoryType.MEMBERSHIP -> ShopSuccessMembershipFragment()
            ShopCategoryType.GMG -> ShopSuccessGmgFragment()
            ShopCategoryType.PROMOTIONS -> ShopSuccessPromotionsFragment()
            ShopCategoryType.CREDITS -> ShopSuccessCreditsFragment()
            ShopCategoryType.DISTRIBUTE -> ShopSuccessDistributeFragment()
            ShopCategoryType.SNAPICON -> ShopSuccessSnapIconsFragment()
            else -> ShopSuccessMembershipFragment()
        }.apply {
            // The success screen receives a copy of the details under "arg_details".
            val purchaseDetails = this@ShopConfirmFragment.purchaseDetails.copy()
            arguments = Bundle(1).apply {
                putSerializable("arg_details", purchaseDetails)
            }
        }
        gotoNestedFragment(fragment, -1)
    }

    private fun onChargeFailed(failure: Throwable) {
        // The error screen shows the failure's localized message alongside the purchase details.
        val fragment = ShopErrorFragment.newInstance(purchaseDetails, failure.localizedMessage)
        gotoNestedFragment(fragment)
    }

    private fun onGooglePlayBillingChargePending(pendingHistoryPurchase: GooglePendingHistoryPurchase?) {
        // A pending purchase is recorded in the shared pending-purchase history before the pending
        // screen opens; a null purchase is skipped.
        pendingHistoryPurchase?.let { pendingPurchase ->
            GoogleBillingPendingPurchasesManager.getInstance().addPendingPurchaseToHistory(pendingPurchase)
        }
        val purchaseDetails = this.purchaseDetails
        // Unlike onProductCharged, this passes the current details object itself rather than a
        // copy.
        val fragment = GooglePlayBillingPendingFragment().apply {
            arguments = Bundle(1).apply {
                putSerializable("arg_details", purchaseDetails)
            }
        }
        gotoNestedFragment(fragment, -1)
    }

    private fun onGooglePlayBillingChargeFailed(failure: Throwable) {
        // Same routing as onChargeFailed but to the Google Play-specific error screen.
        val fragment = GooglePlayBillingErrorFragment.newInstance(purchaseDetails, failure.localizedMessage)
        gotoNestedFragment(fragment)
    }
}
