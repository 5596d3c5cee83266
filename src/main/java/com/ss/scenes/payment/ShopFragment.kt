/*
 * Runs the shop screen: a tab strip of shop categories sits above a scroll container that shows
 * one nested workflow fragment at a time, with back and next buttons and a pending-purchases
 * banner. The newInstance factories store a starting category, an optional recipient and an
 * optional distribution item as arguments, and onCreate reads them. initContents picks the
 * selected category, builds the tabs and subscribes to pending purchase updates. refreshData loads
 * the payment methods once. Tab callbacks, loadNewCategory and the payment-method reply all lead
 * to refreshShopCategoryUI, which builds the page only once both a selected category and the
 * payment methods are known.
 */
package com.ss.scenes.payment

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.google.android.material.tabs.TabLayout
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.log.logd
import com.mcxiaoke.koi.log.loge
import com.pawegio.kandroid.runDelayedOnUiThread
import com.ss.R
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.getPaymentMethods
import com.ss.common.backend.getShopCategories
import com.ss.common.backend.api.PaymentMethodType
import com.ss.common.backend.api.ShopDistributionItemContainer
import com.ss.common.backend.api.ShopProductDetailsResponse
import com.ss.common.backend.api.ShopProductResponse
import com.ss.common.backend.api.ShopPurchaseDetails
import com.ss.common.backend.api.UserResponse
import com.ss.common.backend.payment.GoogleBillingPendingPurchasesManager
import com.ss.common.extensions.addShopCategoriesTabs
import com.ss.common.extensions.alert
import com.ss.common.extensions.appendLinkSpan
import com.ss.common.extensions.getItemNullable
import com.ss.common.extensions.getStringFromApp
import com.ss.common.extensions.selectTab
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.messages.ContactSupportManager
import com.ss.scenes.payment.workflow.BaseShopFragment
import com.ss.scenes.payment.workflow.landing.ShopLandingCreditsFragment
import com.ss.scenes.payment.workflow.landing.ShopLandingDistributeFragment
import com.ss.scenes.payment.workflow.landing.ShopLandingGmgFragment
import com.ss.scenes.payment.workflow.landing.ShopLandingMembershipFragment
import com.ss.scenes.payment.workflow.landing.ShopLandingMerchandiseFragment
import com.ss.scenes.payment.workflow.landing.ShopLandingPromotionsFragment
import com.ss.scenes.payment.workflow.landing.ShopLandingSnapIconFragment
import com.ss.scenes.payment.workflow.pending.GooglePlayBillingPendingFragment
import com.ss.scenes.payment.workflow.recipient.ShopRecipientDistributeFragment

/**
 *
 * The orchestrating shop fragment,
 *      it holds the general header views options, and container view for the inner fragments.
 *
 * The nested/inner fragments can be any shop fragment (categories/workflows).
 *
 */
class ShopFragment : BaseWorkflowFragment() {

    // If null or not among the shop categories, MEMBERSHIP is selected
    private var categoryTypeToLoad: ShopCategoryType? = null
    /**
     * Used once. The first refreshShopCategoryUI that gets past its guards opens the recipient
     * distribute page for this item instead of the landing page, then clears it.
     */
    private var distributionItemToLoad: ShopDistributionItemContainer? = null
    /**
     * Cleared after the first landing page is built, so later tab switches build pages with no
     * preset recipient.
     */
    private var recipientToLoad: UserResponse? = null

    /**
     * Once set, it survives later initContents calls, which then keep it instead of reading
     * categoryTypeToLoad again.
     */
    private var selectedCategory: ShopCategoryType? = null
    /**
     * Stays null until getPaymentMethods succeeds. It doubles as a loaded flag:
     * refreshShopPaymentMethods fetches only while it is null, and page building returns early
     * while it is null.
     */
    private var supportedPaymentMethods: List<PaymentMethodType>? = null
    /**
     * The list order is the tab order, and indexOf on this list gives the tab index.
     * refreshShopCategories replaces the contents with the server's categories.
     */
    private val shopCategories = mutableListOf(
        ShopCategoryType.MEMBERSHIP,
        ShopCategoryType.PROMOTIONS,
        ShopCategoryType.CREDITS,
        ShopCategoryType.SNAPICON,
        ShopCategoryType.DISTRIBUTE
    )

    override fun getLayoutRes(): Int = R.layout.fragment_shop

    override fun getToolbarTitleRes(): Int? = R.string.singsnap_store

    override fun inflateToolbar(toolbarContainer: ViewGroup): Boolean {
        inflateLayout(R.layout.toolbar_main_fragment_back_notifications, toolbarContainer)
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are read only on first creation. After a restore these fields start null, so
        // initContents falls back to MEMBERSHIP.
        if (savedInstanceState == null) {
            categoryTypeToLoad = arguments.getItemNullable(ARG_SHOP_CATEGORY_TYPE)
            distributionItemToLoad = arguments.getItemNullable(ARG_SHOP_DISTRIBUTION_ITEM)
            recipientToLoad = arguments.getItemNullable(ARG_SHOP_RECIPIENT)
        }
    }

    /**
     * The category is resolved before initShopCategoryUI because the tab to select is taken from
     * selectedCategory. For example, GMG requested while the list holds the five defaults resolves
     * to MEMBERSHIP.
     */
    override fun initContents() {
        initUI()
        if (selectedCategory == null) {
            selectedCategory = shopCategories.firstOrNull { it == categoryTypeToLoad }
                ?: ShopCategoryType.MEMBERSHIP
            categoryTypeToLoad = null
        }
        initShopCategoryUI()
        refreshPendingPurchases()
    }

    override val fragmentsContainerId: Int = R.id.shopNestedFragmentsContainer

    /**
     * Each getter looks the view up again in the current view tree. It returns null before the
     * view exists or after it is destroyed, so every caller uses safe calls.
     */
    val shopNavigationContainer: View? get() = view?.findViewById(R.id.shopNavigationContainer)
    val shopBackButton: TextView? get() = view?.findViewById(R.id.shopBackButton)
    val shopNextButton: TextView? get() = view?.findViewById(R.id.shopNextButton)
    val shopMembershipContactInfo: TextView? get() = view?.findViewById(R.id.shopMembershipContactInfo)
    val shopNestedFragmentsScrollContainer: NestedScrollView? get() = view?.findViewById(R.id.shopNestedFragmentsScrollContainer)

    val shopCategoriesTabsView: TabLayout? get() = view?.findViewById(R.id.shopCategoriesTabsView)
    val shopMembershipContactInfoContainer: View? get() = view?.findViewById(R.id.shopMembershipContactInfoContainer)

    val shopPendingPurchasesBanner: View? get() = view?.findViewById(R.id.shopPendingPurchasesBanner)

    private fun initUI() {
        val navBar = shopNavigationContainer

        shopBackButton?.onClick {
            rvInfo.activity.onBackPressed()
        }

        // Forwards to the foreground nested fragment only when it is a BaseShopFragment; any other
        // fragment makes the tap do nothing.
        shopNextButton?.onClick {
            getCurrentShopFragment()?.onNextPressed()
        }

        prepareMembershipContactInfo()
    }

    /**
     * Builds the text with a trailing clickable span. The LinkMovementMethod is what lets the
     * TextView deliver taps to that span.
     */
    private fun prepareMembershipContactInfo() {
        val info = SpannableStringBuilder()
        info.append("Do you have any questions?\n")
        info.appendLinkSpan("Send us a message.") {
            ContactSupportManager.contactSupport(this@ShopFragment)
        }
        shopMembershipContactInfo?.let {
            it.movementMethod = LinkMovementMethod.getInstance()
            it.setText(info, TextView.BufferType.SPANNABLE)
        }
    }

    /**
     * Resets the scroll to the top before each nested navigation, so a new page does not open at
     * the previous page's scroll offset.
     */
    override fun gotoNestedFragment(fragment: BaseShopFragment, popNumber: Int, addToBackStack: Boolean) {
        scrollContentToPosition()
        return super.gotoNestedFragment(fragment, popNumber, addToBackStack)
    }

    /**
     * The scroll is reset on back too, so the page being returned to starts at the top.
     */
    override fun onBack(): Boolean {
        scrollContentToPosition()
        return super.onBack()
    }

    /**
     * The defaults jump straight to the top-left corner without animation.
     */
    fun scrollContentToPosition(x: Int = 0, y: Int = 0, smoothScroll: Boolean = false) {
        shopNestedFragmentsScrollContainer?.let {
            if (smoothScroll) {
                it.smoothScrollTo(x, y)
            } else {
                it.scrollTo(x, y)
            }
        }
    }

    private fun getCurrentShopFragment() : BaseShopFragment? {
        return foregroundNestedFragment() as? BaseShopFragment
    }

    /**
     * Sets up the shared navigation bar for each nested page. Pages that are not BaseShopFragment
     * leave the bar as it was.
     */
    override fun prepareWorkflowFragment(workflowFragment: BaseMainFragment) {
        val shopFragment = workflowFragment as? BaseShopFragment ?: return
        shopNavigationContainer?.showOrHide(shopFragment.hasNavigationButtons)

        val nextButtConfig = shopFragment.getNextButtonText()
        val prevButtText = shopFragment.prevButtonText

        shopBackButton?.text = prevButtText ?: getStringFromApp(R.string.back)

        shopNextButton?.let {
            it.text = nextButtConfig ?: getStringFromApp(R.string.next)
            // A custom next label gets no icon (0 clears the end drawable). Only the default
            // "next" text gets the right arrow. For example, a page returning "Pay" shows a plain
            // "Pay".
            val rightDrawable = if (nextButtConfig == null) {
                R.drawable.ic_right_arrow
            } else 0
            it.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, rightDrawable, 0)
        }
    }

    override fun refreshData() {
        refreshShopPaymentMethods()
    }

    /**
     * The early return makes the fetch happen only once. On failure the shop is left with
     * forceBackPressed, because no category page can be built without payment methods.
     */
    private fun refreshShopPaymentMethods() {
        if (supportedPaymentMethods != null) {
            return
        }
        showOrHideProgress(true)
        subscriptions.add(BackendManager.getPaymentMethods().subscribe({
            showOrHideProgress(false)
            this.supportedPaymentMethods = it.paymentMethods
            // Builds the page for the current selection now that the second precondition of
            // refreshShopCategoryUI is met.
            refreshShopCategoryUI()
        }, {
            showOrHideProgress(false)
            it.printStackTrace()
            rvInfo.activity.forceBackPressed()
        }))
    }

    private fun refreshShopCategories() {
        showOrHideProgress(true)
        val obs = BackendManager.getShopCategories(1).subscribe({
            showOrHideProgress(false)
            // Categories without a type are dropped. The list is then replaced, the previous
            // selection is kept if the server still offers it, and otherwise MEMBERSHIP is chosen.
            val categories = it.data.mapNotNull { it.type }
            shopCategories.clear()
            shopCategories.addAll(categories)
            selectedCategory = shopCategories.firstOrNull { it == selectedCategory } ?: ShopCategoryType.MEMBERSHIP
            // The tabs are rebuilt from the new list so that tab indexes match shopCategories
            // again.
            initShopCategoryUI()
            refreshShopCategoryUI()
        }, {
            showOrHideProgress(false)
            it.printStackTrace()
            alert(it.localizedMessage)
            rvInfo.activity.onBackPressed()
        })
        subscriptions.add(obs)
    }

    private fun initShopCategoryUI() {
        val shopCategories = this.shopCategories ?: return
        // Index into the same list the tabs are built from, so the index matches the tab position.
        val selectedIdx = shopCategories.indexOf(selectedCategory)

        shopCategoriesTabsView?.apply {
            addShopCategoriesTabs(shopCategories)
            // The selection is posted, so it runs after the listener below is attached and goes
            // through onTabSelected, which builds the landing page; with no delay it also runs
            // before any server reply, so the page built for that reply is not replaced.
            runDelayedOnUiThread(0) {
                selectTab(selectedIdx)
            }

            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab?) {
                    // Reselecting the current tab rebuilds its landing page, which brings the user
                    // back to the start of that category's workflow.
                    selectedCategory = tab?.tag as ShopCategoryType
                    try {
                        // Errors while building the page are printed rather than thrown out of the
                        // tab callback.
                        refreshShopCategoryUI()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {

                }

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    selectedCategory = tab?.tag as ShopCategoryType
                    try {
                        refreshShopCategoryUI()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            })
        }
    }

    /**
     * For a different category, selecting its tab fires onTabSelected, which sets the category and
     * builds the page. For the current category, the page is rebuilt directly.
     */
    fun loadNewCategory(categoryType: ShopCategoryType) {
        if (selectedCategory == categoryType) {
            refreshShopCategoryUI()
        } else {
            selectedCategory = categoryType
            val selectedIdx = shopCategories.indexOf(selectedCategory)
            shopCategoriesTabsView?.selectTab(selectedIdx)
        }
    }

    /**
     * Returns early when the fragment is detached from its context.
     */
    private fun refreshShopCategoryUI() {
        if (context == null) {
            return
        }
        // The contact info is shown only for MEMBERSHIP. This is updated even before payment
        // methods arrive, so it follows tab changes right away.
        shopMembershipContactInfoContainer?.showOrHide(selectedCategory == ShopCategoryType.MEMBERSHIP)
        val selectedCategory = this.selectedCategory ?: return
        // This runs both from tab selection and from the payment-method reply, and whichever of
        // the two comes last builds the page.
        val supportedPaymentMethods = this.supportedPaymentMethods ?: return
        // One time opening only as recipient (if available)
        val recipientToLoad = this.recipientToLoad
        this.recipientToLoad = null
        val purchaseDetails = ShopPurchaseDetails(
            selectedCategory,
            initialRecipient = recipientToLoad,
            paymentMethods = supportedPaymentMethods
        )
        // The when covers every ShopCategoryType, so adding a category means adding a branch here.
        // The fragment is created even when the distribution path below replaces it.
        val fragment = when (selectedCategory) {
            ShopCategoryType.MEMBERSHIP -> BaseShopFragment.newInstance<ShopLandingMembershipFragment>(purchaseDetails)
            ShopCategoryType.PROMOTIONS -> BaseShopFragment.newInstance<ShopLandingPromotionsFragment>(purchaseDetails)
            ShopCategoryType.CREDITS -> BaseShopFragment.newInstance<ShopLandingCreditsFragment>(purchaseDetails)
            ShopCategoryType.SNAPICON -> BaseShopFragment.newInstance<ShopLandingSnapIconFragment>(purchaseDetails)
            ShopCategoryType.GMG -> BaseShopFragment.newInstance<ShopLandingGmgFragment>(purchaseDetails)
            ShopCategoryType.MERCHANDISE -> BaseShopFragment.newInstance<ShopLandingMerchandiseFragment>(purchaseDetails)
            ShopCategoryType.DISTRIBUTE -> BaseShopFragment.newInstance<ShopLandingDistributeFragment>(purchaseDetails)
        }
        val distributionItemToLoad = this.distributionItemToLoad
        // On the first build that has a distribution item, the distribute recipient page is shown
        // instead of the landing page.
        if (distributionItemToLoad != null) {
            this.distributionItemToLoad = null
            loadDistributePage(distributionItemToLoad)
        } else {
            gotoNestedFragment(fragment, -1)
        }
    }

    /**
     * Copies the item's product with details holding the product_id parsed as an Int and the
     * quantity. For example, "12" becomes 12 and "abc" becomes null. If the item or its product is
     * missing, product stays null and the page opens without a preset product.
     */
    private fun loadDistributePage(distributionItem: ShopDistributionItemContainer) {
        var product: ShopProductResponse? = null
        distributionItem.item.item?.let { item ->
            item.product?.copy(
                details = ShopProductDetailsResponse(
                    null,
                    item.product_id?.toIntOrNull(),
                    item.quantity
                )
            )?.let {
                product = it
            }
        }
        // refreshShopCategoryUI has already checked this, so on that path the methods are present.
        val supportedPaymentMethods = this.supportedPaymentMethods ?: return
        val purchaseDetails = ShopPurchaseDetails(
            category = ShopCategoryType.DISTRIBUTE,
            product = product,
            initialRecipient = distributionItem.user,
            paymentMethods = supportedPaymentMethods
        )
        // The recipient comes from the distribution item, not from recipientToLoad.
        val fragment = BaseShopFragment.newInstance<ShopRecipientDistributeFragment>(purchaseDetails)
        gotoNestedFragment(fragment, -1)
    }

    /**
     * The subscription is added first and the refresh is triggered after it, so results of this
     * refresh reach the handler.
     */
    private fun refreshPendingPurchases() {
        logd("GoogleBillingManagerRefresh", "Shop - Refresh pending purchases")
        val manager = GoogleBillingPendingPurchasesManager.getInstance()
        subscriptions.add(manager.getObservable().subscribe({
            logd("GoogleBillingManagerRefresh", "Shop - Refreshed pending purchases hasPendingPurchases ${it.hasPendingPurchases} hasSuccessfulPurchases ${it.hasSuccessfulPurchases} hasFailedPurchases ${it.hasFailedPurchases}")
            // A null view means the fragment's views are gone, so the UI update is skipped.
            if (view == null) {
                return@subscribe
            }
            try {
                refreshPendingPurchasesUi(it.hasPendingPurchases)
                (getCurrentShopFragment() as? GooglePlayBillingPendingFragment)?.apply {
                    refreshPendingPurchaseStateIfNeeded(it.processedPendingPurchases)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }, {
            loge("GoogleBillingManagerRefresh", "Shop - Failed to refresh pending purchases", it)
        }))
        manager.refreshPendingPurchases()
    }

    fun refreshPendingPurchasesUi(showPending: Boolean) {
        shopPendingPurchasesBanner?.showOrHide(showPending)
    }

    companion object {
        private const val ARG_SHOP_CATEGORY_TYPE = "arg_shop_category_type"
        private const val ARG_SHOP_RECIPIENT = "arg_shop_recipient"
        private const val ARG_SHOP_DISTRIBUTION_ITEM = "arg_shop_distribution_item"

        /**
         * With no category given, premium users start on PROMOTIONS and everyone else starts on
         * MEMBERSHIP.
         */
        fun newInstance(categoryType: ShopCategoryType? = null): ShopFragment {
            val shopFragment = ShopFragment()
            val defaultCategory = categoryType
                ?: if (Pref.user?.isPremium() == true) {
                    ShopCategoryType.PROMOTIONS
                } else {
                    ShopCategoryType.MEMBERSHIP
                }
            val args = Bundle(1).apply {
                putSerializable(ARG_SHOP_CATEGORY_TYPE, defaultCategory)
            }
            shopFragment.arguments = args
            return shopFragment
        }

        /**
         * With no category given, it starts on PROMOTIONS. The recipient may be null, and then no
         * recipient is preset.
         */
        fun newInstance(categoryType: ShopCategoryType?, recipient: UserResponse?): ShopFragment {
            val shopFragment = ShopFragment()
            val defaultCategory = categoryType
                ?: ShopCategoryType.PROMOTIONS
            val args = Bundle(2).apply {
                putSerializable(ARG_SHOP_CATEGORY_TYPE, defaultCategory)
                putSerializable(ARG_SHOP_RECIPIENT, recipient)
            }
            shopFragment.arguments = args
            return shopFragment
        }

        /**
         * Always starts on DISTRIBUTE. The stored item makes the first built page the recipient
         * distribute page.
         */
        fun newInstance(distributionItem: ShopDistributionItemContainer): ShopFragment {
            val shopFragment = ShopFragment()
            val categoryType = ShopCategoryType.DISTRIBUTE
            val args = Bundle(2).apply {
                putSerializable(ARG_SHOP_CATEGORY_TYPE, categoryType)
                putSerializable(ARG_SHOP_DISTRIBUTION_ITEM, distributionItem)
            }
            shopFragment.arguments = args
            return shopFragment
        }
    }

}
