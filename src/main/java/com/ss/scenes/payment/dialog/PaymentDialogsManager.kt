/*
 * Builds and shows the payment-related dialogs. Each function configures a fresh dialog, attaches
 * the caller's callbacks and shows it on the given FragmentManager with no tag, so nothing here
 * stops a second copy from being shown. Generic notices reuse BaseUIDialogFragment with fixed icon
 * and text. The recordings-limit, terms, privacy-policy and distribution cases hand off to their
 * own dialog classes. Several default callbacks lead to membership purchase through App.activity.
 */
package com.ss.scenes.payment.dialog

import android.view.View
import androidx.fragment.app.FragmentManager
import com.ss.R
import com.ss.App
import com.ss.activities.main.MainActivity
import com.ss.activities.main.MainActivityAction
import com.ss.common.backend.api.UserResponse
import com.ss.common.extensions.getColorFromApp
import com.ss.common.extensions.getStringFromApp
import com.ss.scenes.base.BaseUIDialogFragment
import com.ss.scenes.payment.ShopCategoryType
import com.ss.scenes.payment.ShopFragment
import com.ss.scenes.recorder.manager.StatusLoading

object PaymentDialogsManager {
    /**
     * Maps each feature that needs gold membership to the string resource that
     * showNonGoldErrorDialog shows as its message.
     */
    enum class GoldErrorType(val stringRes: Int) {
        RECORD_SONG(R.string.record_song_non_gold_user_error),
        RECORD_RECORDING(R.string.record_recording_non_gold_user_error),
        CREATE_PLAYLIST(R.string.create_playlist_non_gold_user_error),
        EDIT_PLAYLIST(R.string.edit_playlist_non_gold_user_error),
        ADD_TO_PLAYLIST(R.string.add_to_playlist_non_gold_user_error),
        ENABLE_AUTOPLAY(R.string.enable_auto_play_non_gold_user_error),
        RECORDER_PITCH(R.string.pitch_non_gold_user_error)
    }

    /**
     * Both listeners are optional and are passed straight through, so a null one leaves that
     * button with whatever the base dialog does by itself.
     */
    fun confirmAutoRenewing(
        fragmentManager: FragmentManager,
        onCancelClick: View.OnClickListener? = null,
        onOkClick: View.OnClickListener? = null
    ) {
        BaseUIDialogFragment().apply {
            pulseIconRes = R.drawable.ic_renewing
            titleText = "Confirm Auto-Renewing!"
            contentText = "You have enabled Auto-Renew. You will be billed monthly until cancelled. No obligation, cancel auto-renewal at any time before your next billing date"
            onCancelClickListener = onCancelClick
            onOkClickListener = onOkClick
        }.show(fragmentManager, null)
    }

    fun purchaseCredits(
        fragmentManager: FragmentManager,
        onOkClick: View.OnClickListener? = null
    ) {
        // Only the OK button gets a callback here. Its label becomes Purchase, and the purchase
        // itself is left to onOkClick.
        BaseUIDialogFragment().apply {
            pulseIconRes = R.drawable.ic_error_cross
            pulseIconColor = getColorFromApp(R.color.ss_red_light_light)
            titleText = "Oops!"
            contentText = "Oh oh! You don't have enough credits!"
            okButtonText = "Purchase"
            onOkClickListener = onOkClick
        }.show(fragmentManager, null)
    }

    fun notEnoughItemsToDistribute(
        fragmentManager: FragmentManager,
        onOkClick: View.OnClickListener? = null
    ) {
        BaseUIDialogFragment().apply {
            pulseIconRes = R.drawable.ic_error_cross
            pulseIconColor = getColorFromApp(R.color.ss_red_light_light)
            titleText = "Oops!"
            contentText = "Oh oh! You do not have enough of this item - please adjust your distribution settings or visit our Promotions Page."
            okButtonText = "Get Promotions"
            onOkClickListener = onOkClick
        }.show(fragmentManager, null)
    }

    /**
     * The lambdas are wrapped in click listeners that call them with ?., so both buttons always
     * get a non-null listener even when a lambda is null. The default resolution lambda reads
     * App.activity only when OK is clicked, and then opens ShopFragment on its MEMBERSHIP
     * category.
     */
    fun showNonGoldErrorDialog(
        errorType: GoldErrorType,
        fragmentManager: FragmentManager,
        onCancelListener: (() -> Unit)? = null,
        onResolvedListener: (() -> Unit)? = { App.activity.gotoFragment(ShopFragment.newInstance(ShopCategoryType.MEMBERSHIP)) }
    ) {
        BaseUIDialogFragment().apply {
            pulseIconRes = R.drawable.ic_error_cross
            pulseIconColor = getColorFromApp(R.color.ss_red_light_light)
            titleText = "Oops!"
            contentText = getStringFromApp(errorType.stringRes)
            okButtonText = getStringFromApp(R.string.purchase)
            // Of the BaseUIDialogFragment dialogs built here, this is the only one that explicitly
            // shows the cancel button.
            isCancelButtonVisible = true
            onCancelClickListener = View.OnClickListener { onCancelListener?.invoke() }
            onOkClickListener = View.OnClickListener { onResolvedListener?.invoke() }
        }.show(fragmentManager, null)
    }

    /**
     * Both defaults call StatusLoading.onLoadingFailed, so on either outcome the load is reported
     * as failed. OK also opens MainActivity with the BUY_MEMBERSHIP action. A caller that passes
     * its own lambdas, or null, replaces this behaviour, including the onLoadingFailed call.
     */
    fun showRecordingsLimitReachedDialog(
        fragmentManager: FragmentManager,
        onCancelListener: (() -> Unit)? = { StatusLoading.onLoadingFailed() },
        onResolvedListener: (() -> Unit)? = {
            App.activity.gotoActivity(MainActivity.newIntent(App.activity, MainActivityAction.BUY_MEMBERSHIP))
            StatusLoading.onLoadingFailed()
        }
    ) {
        RecordingsLimitReachedDialog().apply {
            this.onCancelListener = onCancelListener
            this.onOkListener = onResolvedListener
        }.show(fragmentManager, null)
    }

    fun showTermsDialog(
        fragmentManager: FragmentManager,
        onResolvedListener: (() -> Unit)? = null
    ) {
        // onResolvedListener may be null. It is simply handed to the dialog, which decides when to
        // call it.
        TermsDialog().apply {
            this.onResolvedListener = onResolvedListener
        }.show(fragmentManager, null)
    }

    fun showPrivacyPolicyDialog(
        fragmentManager: FragmentManager,
        onResolvedListener: (() -> Unit)? = null
    ) {
        PrivacyPolicyDialog().apply {
            this.onResolvedListener = onResolvedListener
        }.show(fragmentManager, null)
    }

    fun showDistributeDialog(
        fragmentManager: FragmentManager,
        user: UserResponse?
    ) {
        // Delegates to newInstance, so the recipient goes through the fragment arguments and not
        // through a field.
        DistributeDialog.newInstance(response = user).show(fragmentManager, null)
    }
}
