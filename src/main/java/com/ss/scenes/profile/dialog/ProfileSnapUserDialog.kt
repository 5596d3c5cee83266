/*
 * Shows a dialog in which the user picks a number of credits to tip another user, either
 * anonymously or with a message. The dialog stacks three layers (the form, success and error), and
 * only the layer that matches the current DialogState is visible. initContent wires each layer
 * through DialogState.resolveContext. The send button runs snapUser, which checks the amount
 * against the stored credit balance and then calls the backend, which moves the dialog to SUCCESS
 * or ERROR. The target user comes from the serialized arguments that newInstance builds.
 */
package com.ss.scenes.profile.dialog

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.gigamole.library.PulseView
import com.mcxiaoke.koi.ext.onCheckedChanged
import com.mcxiaoke.koi.ext.onClick
import com.ss.App
import com.ss.R
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.SimpleInfoSpinnerItem
import com.ss.common.backend.api.UserResponse
import com.ss.common.backend.snapUser
import com.ss.common.extensions.alert
import com.ss.common.extensions.loadImg
import com.ss.common.extensions.prepareForPremiumUser
import com.ss.common.extensions.prepareForUser
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.BaseUIDialogFragment
import com.ss.scenes.payment.ShopCategoryType
import com.ss.scenes.payment.ShopFragment
import com.ss.scenes.user.view.SnapAmountSpinnerAdapter
import com.ss.scenes.user.view.UserInfoInputView

class ProfileSnapUserDialog : BaseUIDialogFragment() {

    /**
     * Read lazily on first use, and the cast throws if the arguments lack ARG_USER, so the dialog
     * has to be created through newInstance.
     */
    val user by lazy { arguments?.getSerializable(ARG_USER) as UserResponse }

    /**
     * Starts on the form layer and changes only through setState.
     */
    private var state: DialogState = DialogState.MAIN

    /**
     * Stores the new state before redrawing, so the state still changes even when
     * refreshDialogState throws; that exception is printed and not rethrown.
     */
    internal fun setState(value: DialogState) {
        state = value
        try {
            refreshDialogState()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    var onResolvedListener: ((String) -> Unit)? = null

    override fun getLayoutRes(): Int = R.layout.dialog_profile_snap_user

    override fun initContent(contentView: View) {
        super.initContent(contentView)
        // If the content is rebuilt while the error layer was showing, the dialog goes back to the
        // form; any other state simply has its layer shown again.
        if (state == DialogState.ERROR)
            setState(DialogState.MAIN)
        else
            refreshDialogState()

        initMainLayoutUI()
        initSuccessLayoutUI()
        initErrorLayoutUI()
    }

    private fun initMainLayoutUI() {
        DialogState.MAIN.resolveContext(this) {
            val titleTextView = it.findViewById<TextView>(R.id.dialog_snap_title)
            val avatarImageView = it.findViewById<ImageView>(R.id.dialog_snap_avatar)
            val usernameTextView = it.findViewById<TextView>(R.id.dialog_snap_username)
            val userInfoLayout = it.findViewById<View>(R.id.dialog_snap_user_info)
            val amountSpinner = it.findViewById<Spinner>(R.id.dialog_snap_amount)
            val anonymouslyCheckBox = it.findViewById<CheckBox>(R.id.dialog_snap_anonymously)
            val messageInput = it.findViewById<UserInfoInputView>(R.id.dialog_snap_message_input)
            val cancelButton = it.findViewById<View>(R.id.dialog_snap_cancel_button)
            val sendButton = it.findViewById<View>(R.id.dialog_snap_send_button)

            // The screen name is placed in the title on the first of two lines.
            titleTextView.text = "Snap ${user.screen_name}\na Tip!"
            avatarImageView.loadImg(user.photo)
            usernameTextView.prepareForPremiumUser(user)
            userInfoLayout.prepareForUser(user)
            amountSpinner.adapter = SnapAmountSpinnerAdapter(it.context, getSnapAmounts())
            // Preselects the first entry, which is 1 credit.
            amountSpinner.setSelection(0)

            // An anonymous snap carries no message, so the input is hidden
            anonymouslyCheckBox.onCheckedChanged { _, isChecked ->
                messageInput.showOrHide(!isChecked)
            }
            cancelButton.onClick {
                dismiss()
            }
            sendButton.onClick {
                snapUser()
            }
        }
    }

    private fun initSuccessLayoutUI() {
        DialogState.SUCCESS.resolveContext(this) {
            val titleTextView = it.findViewById<TextView>(R.id.dialog_snap_success_title)
            val pulseView = it.findViewById<PulseView>(R.id.dialog_snap_pulse_view)
            val cancelButton = it.findViewById<View>(R.id.dialog_snap_cancel_button)

            // The pulse starts when the layer is wired, not when it becomes visible.
            pulseView.startPulse()
            titleTextView.text = "You've snapped ${user.screen_name} a Tip!"
            cancelButton.onClick {
                dismiss()
            }
        }
    }

    private fun initErrorLayoutUI() {
        DialogState.ERROR.resolveContext(this) {
            val contentTextView = it.findViewById<TextView>(R.id.dialog_snap_content)
            val pulseView = it.findViewById<PulseView>(R.id.dialog_snap_pulse_view)
            val cancelButton = it.findViewById<View>(R.id.dialog_snap_cancel_button)
            val purchaseButton = it.findViewById<View>(R.id.dialog_snap_purchase_button)

            pulseView.startPulse()
            contentTextView.text = ""
            cancelButton.onClick {
                // Cancel on the error layer returns to the form instead of closing the dialog.
                setState(DialogState.MAIN)
            }
            purchaseButton.onClick {
                // Opens the shop at its credits category so the user can top up.
                App.activity.gotoFragment(ShopFragment.newInstance(ShopCategoryType.CREDITS))
            }
        }
    }

    /**
     * Switches to ERROR first and then fills in the text. The purchase button appears only for a
     * credit shortage; backend failures use the default false, so it stays hidden.
     */
    private fun loadErrorState(message: String?, isCreditsError: Boolean = false) {
        setState(DialogState.ERROR)
        DialogState.ERROR.resolveContext(this) {
            val contentTextView = it.findViewById<TextView>(R.id.dialog_snap_content)
            val purchaseButton = it.findViewById<View>(R.id.dialog_snap_purchase_button)
            contentTextView.text = message

            purchaseButton.showOrHide(isCreditsError)
        }
    }

    // Shows only the layer that belongs to the current state
    private fun refreshDialogState() {
        contentView?.get()?.let {
            // For example, with state ERROR the main and success layers are hidden and the error
            // layer is shown.
            for (currentState in DialogState.values()) {
                val layer = it.findViewById<View>(currentState.getLayerId())
                layer.showOrHide(currentState == state)
            }
        }
    }

    /**
     * Each constant holds the id of the view that forms its layer.
     */
    enum class DialogState(private val layerId: Int) : BaseUIDialogFragment.BaseDialogState {

        MAIN(R.id.dialog_snap_main_layer),
        SUCCESS(R.id.dialog_snap_complete_layer),
        ERROR(R.id.dialog_snap_error_layer);

        override fun getLayerId(): Int = layerId

        /**
         * Returns all three constants as base-dialog states.
         */
        override fun states(): Array<BaseUIDialogFragment.BaseDialogState> = arrayOf(*values())
    }

    /**
     * Builds the request from the current form. The function returns the content view, or null
     * when there is none, in which case nothing is sent.
     */
    internal fun snapUser() = contentView?.get()?.let { it ->
        val amountSpinner = it.findViewById<Spinner>(R.id.dialog_snap_amount)
        val anonymouslyCheckBox = it.findViewById<CheckBox>(R.id.dialog_snap_anonymously)
        val messageInput = it.findViewById<UserInfoInputView>(R.id.dialog_snap_message_input)
        val isAnonymously = anonymouslyCheckBox.isChecked
        // An anonymous tip sends a null message, whatever text is in the input.
        val message = if (!isAnonymously) messageInput.text.toString() else null
        val selectedSnap = amountSpinner.selectedItem as? SimpleInfoSpinnerItem<*>
        // If nothing is selected the amount is 0; otherwise the item's value is read as a Number
        // and converted to Int.
        val amount = if (selectedSnap != null) (selectedSnap.value as Number).toInt() else 0
        if (amount < 0) {
            alert("Wrong credits amount")
        } else {
            // A missing stored user counts as 0 credits. For example, with a balance of 20,
            // choosing 50 opens the error layer with the purchase button, while choosing 20 goes
            // ahead because the check is strictly greater-than.
            val userCredits = Pref.user?.credits ?: 0
            if (amount > userCredits) {
                loadErrorState("Oh oh! You don't have enough credits!", true)
            } else {
                showOrHideProgress(true, true)
                // The request is kept in subscriptions. On success the progress is hidden, the
                // server's message is alerted and the dialog moves to SUCCESS; on failure the
                // error's localized message is shown on the error layer.
                subscriptions.add(BackendManager.snapUser(user.id, amount, isAnonymously, message)
                        .subscribe({
                            showOrHideProgress(false, true)
                            alert(it.message)
                            setState(DialogState.SUCCESS)
                        }, {
                            showOrHideProgress(false, true)
                            it.printStackTrace()
                            loadErrorState(it.localizedMessage)
                        }))
            }
        }
        it
    }

    companion object {

        const val ARG_USER = "arg_user"

        /**
         * These are the fixed tip amounts, and each label matches the integer value that snapUser
         * reads.
         */
        private fun getSnapAmounts() = listOf(
                SimpleInfoSpinnerItem("1 \$nap Credit", 1),
                SimpleInfoSpinnerItem("5 \$nap Credits", 5),
                SimpleInfoSpinnerItem("10 \$nap Credits", 10),
                SimpleInfoSpinnerItem("20 \$nap Credits", 20),
                SimpleInfoSpinnerItem("50 \$nap Credits", 50),
                SimpleInfoSpinnerItem("100 \$nap Credits", 100),
                SimpleInfoSpinnerItem("500 \$nap Credits", 500),
                SimpleInfoSpinnerItem("1000 \$nap Credits", 1000))

        /**
         * Puts the user into a one-entry arguments bundle under ARG_USER, where the lazy user
         * property reads it.
         */
        fun newInstance(response: UserResponse) = ProfileSnapUserDialog().apply {
            arguments = Bundle(1).apply {
                putSerializable(ARG_USER, response)
            }
        }
    }
}
