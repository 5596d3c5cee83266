/*
 * Drives the shop step where the buyer picks who receives a product: themselves or another member,
 * with an anonymity switch, a message and a gift-count picker. initContents runs initUI first,
 * because initUI may change recipientType, add an initial recipient and build the gift list that
 * the later refresh calls read. The member search is tied to the lifecycle: it is posted on resume
 * and released on pause. On next, prepareOrder picks the recipient and onOrderReady stores an
 * updated copy of purchaseDetails, then opens either the payment-type or the confirm fragment.
 * Subclasses can change the restriction rule, the recipient visibility and whether one or many
 * members can be picked.
 */
package com.ss.scenes.payment.workflow.recipient

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.api.PaymentType
import com.ss.common.backend.api.ShopProductResponse
import com.ss.common.backend.api.ShopProductRestrictionType
import com.ss.common.backend.api.SimpleInfoSpinnerItem
import com.ss.common.backend.api.UserResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.getStringFromApp
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.showOrHide
import com.ss.common.layout.DetailsSwitchView
import com.ss.common.utils.SuggestionsSearchManager
import com.ss.scenes.base.rv.widget.PickedUsersRecyclerView
import com.ss.scenes.base.rv.widget.ShopRecipientTypesRecyclerView
import com.ss.scenes.base.rv.widget._BaseRecyclerView
import com.ss.scenes.base.showInfoPickerPanel
import com.ss.scenes.innercircles.showLocalAddRecipientBottomPanel
import com.ss.scenes.payment.ShopCategoryType
import com.ss.scenes.payment.workflow.BaseShopFragment
import com.ss.scenes.payment.workflow.ShopConfirmFragment
import com.ss.scenes.payment.workflow.ShopPaymentTypeFragment
import com.ss.scenes.recorder.base.ShopRecipientType
import com.suke.widget.SwitchButton
import org.json.JSONObject

open class ShopRecipientFragment : BaseShopFragment() {

    /**
     * Feeds the add-recipient panel's member lookup; the prepared query is a small JSON body keyed
     * by screen_name.
     */
    private val searchManager = object : SuggestionsSearchManager(Constants.SEARCH_DELAY, Constants.SEARCH_MIN_LENGTH) {
        override fun prepareSearchQuery(query: String): String {
            // The query is quoted and escaped so it stays a single JSON string value
            return "{\"screen_name\": ${JSONObject.quote(query)}}"
        }
    }

    /**
     * Starts as ME; initUI switches it to ANOTHER_MEMBER when an initial recipient exists or the
     * user may not buy for themselves.
     */
    protected var recipientType = ShopRecipientType.ME
    protected var isAnonymous = false

    /**
     * Filled by initUI only when the product has details; stays null otherwise, so the picker then
     * has nothing to offer.
     */
    protected var giftsNumbers: List<SimpleInfoSpinnerItem<Int>>? = null
    protected var selectedGiftsNumber: SimpleInfoSpinnerItem<Int>? = null

    /**
     * Each view getter calls findViewById on every read and returns null while the fragment has no
     * view, so callers use safe calls.
     */
    val shopRecipientTypesRV: ShopRecipientTypesRecyclerView?
        get() = view?.findViewById(R.id.shopRecipientTypesRV)

    val shopAnonymousTypeSwitch: DetailsSwitchView?
        get() = view?.findViewById(R.id.shopAnonymousTypeSwitch)

    val shopGiftNumberPickerContainer: View?
        get() = view?.findViewById(R.id.shopGiftNumberPickerContainer)

    val shopGiftNumberSpinnerTitle: TextView?
        get() = view?.findViewById(R.id.shopGiftNumberSpinnerTitle)

    val shopGiftNumberSpinnerText: TextView?
        get() = view?.findViewById(R.id.shopGiftNumberSpinnerText)

    val shopRecipientSelectionAvatar: ImageView?
        get() = view?.findViewById(R.id.shopRecipientSelectionAvatar)

    val shopReceiverAddMemberTitle: TextView?
        get() = view?.findViewById(R.id.shopReceiverAddMemberTitle)

    val shopReceiverAddMemberButton: View?
        get() = view?.findViewById(R.id.shopReceiverAddMemberButton)

    val shopReceiverSelectedMembers: PickedUsersRecyclerView?
        get() = view?.findViewById(R.id.shopReceiverSelectedMembers)

    val shopRecipientSelectionContainer: View?
        get() = view?.findViewById(R.id.shopRecipientSelectionContainer)

    val shopAnonymousTypeSelectionContainer: View?
        get() = view?.findViewById(R.id.shopAnonymousTypeSelectionContainer)

    val shopDescriptionContainer: View?
        get() = view?.findViewById(R.id.shopDescriptionContainer)

    val shopRecipientSelectionDescription: EditText?
        get() = view?.findViewById(R.id.shopRecipientSelectionDescription)

    override fun getLayoutRes(): Int {
        return R.layout.fragment_shop_recipient
    }

    /**
     * Throws if purchaseDetails has no category; every flow that reaches onOrderReady must have
     * set it.
     */
    private val category get() = purchaseDetails.category!!

    protected val product: ShopProductResponse? get() = purchaseDetails.product

    /**
     * Only NONE and MEMBERSHIP pass through; any other restriction from getForProduct is turned
     * into NONE. For example, MEMBERSHIP stays MEMBERSHIP, while any third type becomes NONE and
     * so places no limit here.
     */
    protected open fun getRestrictionForProduct(product: ShopProductResponse?): ShopProductRestrictionType {
        val forProduct = ShopProductRestrictionType.getForProduct(product)

        val disabledTypes = listOf(
            ShopProductRestrictionType.NONE,
            ShopProductRestrictionType.MEMBERSHIP
        )
        return if (disabledTypes.none { it == forProduct }) ShopProductRestrictionType.NONE else forProduct
    }

    /**
     * initMembersUI runs last and redraws whatever list is already held, including an initial
     * recipient that initUI added.
     */
    override fun initContents() {
        super.initContents()

        initUI()
        refreshRecipientsUI()
        refreshGiftsNumberUI()
        initMembersUI()
    }

    override fun onResume() {
        super.onResume()

        searchManager.postSearch()
    }

    override fun onPause() {
        // The search is released before super.onPause, so no pending search outlives the visible
        // screen.
        searchManager.release()

        super.onPause()
    }

    open fun initUI() {
        // Without a context the whole setup is skipped, including the listeners below.
        context ?: return
        val user = Pref.user

        val restrictionForProduct = getRestrictionForProduct(product)
        val canPurchaseForUser = restrictionForProduct.canPurchaseForUser(user)

        val initialRecipient = purchaseDetails.initialRecipient
        // An initial recipient takes priority: it is pre-selected as the picked member, whatever
        // the restriction says.
        if (initialRecipient != null) {
            recipientType = ShopRecipientType.ANOTHER_MEMBER
            addNewMember(initialRecipient)
        } else if (!canPurchaseForUser) {
            recipientType = ShopRecipientType.ANOTHER_MEMBER
        }

        shopRecipientTypesRV?.let {
            it.localItems = ShopRecipientType.values().toList()

            it.selectedItem = recipientType

            it.onItemsInteractionListener = object :
                _BaseRecyclerView.ItemsInteractionListener<ShopRecipientType> {
                override fun onItemSelected(item: ShopRecipientType) {
                    // Choosing ME when it is not allowed shows the restriction message and moves
                    // the selection back to ANOTHER_MEMBER; recipientType is not changed in this
                    // branch.
                    if (!canPurchaseForUser && item == ShopRecipientType.ME) {
                        alert(restrictionForProduct.purchaseForYourselfMessage)
                        it.selectNewItem(ShopRecipientType.ANOTHER_MEMBER)
                    } else {
                        recipientType = item
                        refreshRecipientsUI()
                    }
                }
            }

            it.initRecyclerView(Constants.HORZ)
            it.start(rvInfo)
        }

        shopAnonymousTypeSwitch?.let {
            it.isChecked = isAnonymous

            // The lambda parameter hides the field of the same name, hence the explicit this on
            // the assignment.
            it.onCheckedChangeListener = SwitchButton.OnCheckedChangeListener { _, isAnonymous ->
                this.isAnonymous = isAnonymous

                refreshRecipientsUI()
            }
        }

        val product = this.product

        val details = product?.details
        // The first visibility comes from whether details exist; the productType check below
        // overrides it when a type is present.
        shopGiftNumberPickerContainer?.showOrHide(details != null)

        if (details != null) {
            val quantity = details.quantity
            // The range starts at 1, so quantity 3 gives the items "1", "2" and "3", and a null
            // quantity gives only "1". A quantity of 0 makes an empty list, which leaves
            // selectedGiftsNumber null.
            val giftsNumbers = (1..(quantity ?: 1)).map { SimpleInfoSpinnerItem(it.toString(), it) }
            this.giftsNumbers = giftsNumbers

            this.selectedGiftsNumber = giftsNumbers.firstOrNull()
        }

        val productType = product?.productType
        if (productType != null) {
            shopGiftNumberPickerContainer?.showOrHide(productType.hasQuantity)
        }

        val membershipDuration = product?.membershipDuration
        // Uses the membership duration's plural noun when there is one; otherwise it falls back to
        // the generic gifts-number label.
        shopGiftNumberSpinnerTitle?.text = membershipDuration?.type?.nounPlural ?: getStringFromApp(R.string.gifts_number)

        shopGiftNumberSpinnerText?.onClick {
            showInfoPickerPanel(giftsNumbers, selectedGiftsNumber) {
                selectedGiftsNumber = it

                refreshGiftsNumberUI()
            }
        }

        // Assumes a signed-in user; a null Pref.user throws here.
        shopRecipientSelectionAvatar?.loadImg(Pref.user!!.photo)

        shopReceiverAddMemberTitle?.setText(
            if (isSingleRecipientSelection()) R.string.recipient else R.string.recipients
        )

        shopReceiverAddMemberButton?.onClick {
            addRecipientAction(restrictionForProduct)
        }
    }

    private fun initMembersUI() {
        refreshMembersUI(shopReceiverSelectedMembers?.localItems ?: emptyList())
    }

    /**
     * In single-selection mode the bottom panel is closed as soon as a member is picked; in multi
     * mode it stays open so more members can be added.
     */
    private fun addRecipientAction(productRestrictionType: ShopProductRestrictionType) {
        showLocalAddRecipientBottomPanel(
            searchManager,
            productRestrictionType
        ) {
            if (isSingleRecipientSelection()) {
                showOrHideBottomPanel(false)
            }

            addNewMember(it)
        }
    }

    /**
     * Single mode replaces the list with the new user. Otherwise the user is appended unless an
     * equal item is already present, so picking the same member twice keeps one entry. A new list
     * is built rather than the adapter's list being mutated.
     */
    protected fun addNewMember(userResponse: UserResponse) {
        var members = shopReceiverSelectedMembers?.localItems ?: emptyList()

        if (isSingleRecipientSelection()) {
            members = listOf(userResponse)
        } else {
            if (!members.contains(userResponse)) {
                members = members.toMutableList()
                members.add(userResponse)
            }
        }

        refreshMembersUI(members)
    }

    /**
     * Each call sets the mode flags and items again, then restarts the list with rvInfo, so this
     * can be called repeatedly.
     */
    private fun refreshMembersUI(members: List<UserResponse>) {
        shopReceiverSelectedMembers?.let {
            it.apply {
                isPickerMode = true
                isLocalItemsMode = true

                localItems = members

                noItemsText =
                    getStringFromApp(if (isSingleRecipientSelection()) R.string.no_member_selected else R.string.no_members_selected)
            }

            it.initRecyclerView(Constants.VERT)
            it.start(rvInfo)
        }
    }

    /**
     * Buying for yourself hides recipient and anonymity choices; the message box shows only for a
     * named, non-anonymous gift.
     */
    protected open fun refreshRecipientsUI() {
        val me = recipientType == ShopRecipientType.ME
        shopRecipientSelectionContainer?.showOrHide(!me)
        shopAnonymousTypeSelectionContainer?.showOrHide(!me)
        shopDescriptionContainer?.showOrHide(!me && !isAnonymous)
    }

    protected fun refreshGiftsNumberUI() {
        shopGiftNumberSpinnerText?.text = selectedGiftsNumber?.name
    }

    override fun onNextPressed() {
        super.onNextPressed()

        prepareOrder()
    }

    /**
     * For ME the buyer is the recipient; otherwise only the first picked member is used. Having no
     * pick ends in an alert and no navigation. The quantity is passed as 1.
     */
    private fun prepareOrder() {
        val recipient = if (recipientType == ShopRecipientType.ME) {
            Pref.user!!
        } else {
            shopReceiverSelectedMembers?.localItems?.firstOrNull()
        }

        if (recipient == null) {
            alert(R.string.select_recipient_for_purchase)
        } else {
            onOrderReady(
                recipient,
                1
            )
        }
    }

    /**
     * The message is read from the text field even when its container is hidden.
     */
    protected fun onOrderReady(recipient: UserResponse, quantity: Int) {
        val message = shopRecipientSelectionDescription?.text?.toString()

        // Payment type applies only to memberships: non-premium self-purchases leave it null so
        // the next screen can choose, and premium self-purchases or gifts use ONE_TIME.
        val paymentType = if (category != ShopCategoryType.MEMBERSHIP) {
            null
        } else {
            when (recipientType) {
                ShopRecipientType.ME -> if (recipient.isPremium()) PaymentType.ONE_TIME else null
                else -> PaymentType.ONE_TIME
            }
        }

        val paymentDetails = purchaseDetails.copy(
            quantity = quantity,
            recipient = recipient,
            paymentType = paymentType,
            isAnonymous = isAnonymous,
            message = message
        )
        // purchaseDetails is updated before navigation, so any later read in this fragment sees
        // the new recipient and options.
        purchaseDetails = paymentDetails

        val category = category
        when (category) {
            ShopCategoryType.MEMBERSHIP -> {
                val recipientType = recipientType
                when (recipientType) {
                    // Only a non-premium buyer purchasing a membership for themselves goes to the
                    // payment-type screen; every other path goes straight to confirmation. The
                    // details are always passed under the key arg_details.
                    ShopRecipientType.ME -> {
                        if (recipient.isPremium()) {
                            val fragment = ShopConfirmFragment::class.java.newInstance()
                            fragment.arguments = Bundle(1).apply { putSerializable("arg_details", paymentDetails) }
                            gotoNestedFragment(fragment)
                        } else {
                            val fragment = ShopPaymentTypeFragment::class.java.newInstance()
                            fragment.arguments = Bundle(1).apply { putSerializable("arg_details", paymentDetails) }
                            gotoNestedFragment(fragment)
                        }
                    }
                    else -> {
                        val fragment = ShopConfirmFragment::class.java.newInstance()
                        fragment.arguments = Bundle(1).apply { putSerializable("arg_details", paymentDetails) }
                        gotoNestedFragment(fragment)
                    }
                }
            }

            else -> {
                val fragment = ShopConfirmFragment::class.java.newInstance()
                fragment.arguments = Bundle(1).apply { putSerializable("arg_details", paymentDetails) }
                gotoNestedFragment(fragment)
            }
        }
    }

    /**
     * Defaults to a single recipient; when this returns true, an add replaces the current pick and
     * singular labels are used.
     */
    protected open fun isSingleRecipientSelection() = true
}
