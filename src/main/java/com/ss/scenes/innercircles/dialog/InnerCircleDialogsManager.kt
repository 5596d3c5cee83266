/*
 * Builds and shows the confirmation and error dialogs for inner circle actions. Each call creates
 * a new dialog fragment, configures it inside apply and shows it on the given fragment manager
 * with a null tag. The delete, leave and remove-message-board prompts share one pattern: a warning
 * icon, a visible cancel button and the caller's click listeners passed straight through. The
 * invite prompt hands off to InnerCircleInviteDialog, and the non-gold error prompt takes its body
 * text from IcErrorType. No state is kept between calls.
 */
package com.ss.scenes.innercircles.dialog

import android.view.View
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager
import com.ss.App
import com.ss.R
import com.ss.common.backend.api.InnerCircleResponse
import com.ss.common.backend.api.InviteResponse
import com.ss.common.extensions.getColorFromApp
import com.ss.common.extensions.getStringFromApp
import com.ss.scenes.base.BaseUIDialogFragment
import com.ss.scenes.payment.ShopCategoryType
import com.ss.scenes.payment.ShopFragment

object InnerCircleDialogsManager {

    /**
     * Both listeners default to null, so what the buttons do without them depends on
     * BaseUIDialogFragment. The title is wrapped in quotes, so a circle titled Work gives the
     * title Delete "Work" Inner Circle.
     */
    fun showDeleteDialog(
        fragmentManager: FragmentManager,
        innerCircle: InnerCircleResponse,
        onCancelClick: View.OnClickListener? = null,
        onOkClick: View.OnClickListener? = null
    ) {
        BaseUIDialogFragment().apply {
            pulseIconRes = R.drawable.ic_warning_circle
            titleText = "Delete \"${innerCircle.title}\" Inner Circle"
            contentText = "Are you sure you want to delete \"${innerCircle.title}\" inner circle?"
            isCancelButtonVisible = true
            onCancelClickListener = onCancelClick
            onOkClickListener = onOkClick
        }.show(fragmentManager, null)
    }

    /**
     * This has the same configuration as the delete prompt, and only the wording differs.
     */
    fun showLeaveDialog(
        fragmentManager: FragmentManager,
        innerCircle: InnerCircleResponse,
        onCancelClick: View.OnClickListener? = null,
        onOkClick: View.OnClickListener? = null
    ) {
        BaseUIDialogFragment().apply {
            pulseIconRes = R.drawable.ic_warning_circle
            titleText = "Leave \"${innerCircle.title}\" Inner Circle"
            contentText = "Are you sure you want to leave \"${innerCircle.title}\" inner circle?"
            isCancelButtonVisible = true
            onCancelClickListener = onCancelClick
            onOkClickListener = onOkClick
        }.show(fragmentManager, null)
    }

    fun showRemoveMessageBoardDialog(
        fragmentManager: FragmentManager,
        innerCircle: InnerCircleResponse,
        onCancelClick: View.OnClickListener? = null,
        onOkClick: View.OnClickListener? = null
    ) {
        BaseUIDialogFragment().apply {
            pulseIconRes = R.drawable.ic_warning_circle
            titleText = "Remove Message Board Category"
            // The second literal starts with a space, so the joined text reads "...of this inner
            // circle? All data will be lost".
            contentText = "Are you sure you want to remove message board category of this inner circle?" +
                " All data will be lost"
            isCancelButtonVisible = true
            onCancelClickListener = onCancelClick
            onOkClickListener = onOkClick
        }.show(fragmentManager, null)
    }

    /**
     * The listener is stored on the dialog itself. It receives true after a successful accept and
     * false after a successful decline, and it is not called when the backend request fails.
     */
    fun showInviteDialog(
        fragmentManager: FragmentManager,
        invite: InviteResponse,
        onResolvedListener: ((accepted: Boolean) -> Unit)? = null
    ) {
        InnerCircleInviteDialog.newInstance(invite).apply {
            this.onResolvedListener = onResolvedListener
        }.show(fragmentManager, null)
    }

    /**
     * No cancel listener is set, so cancel keeps the base dialog's behaviour. Passing null for
     * onResolvedListener leaves a Purchase button with no action of its own.
     */
    fun showNonGoldErrorDialog(
        fragmentManager: FragmentManager,
        errorType: IcErrorType,
        // By default the "Purchase" button opens the membership shop
        onResolvedListener: (() -> Unit)? = {
            App.activity.gotoFragment(ShopFragment.newInstance(ShopCategoryType.MEMBERSHIP))
        }
    ) {
        BaseUIDialogFragment().apply {
            pulseIconRes = R.drawable.ic_error_cross
            pulseIconColor = getColorFromApp(R.color.ss_red_light_light)
            titleText = "Oops!"
            contentText = getStringFromApp(errorType.stringRes)
            okButtonText = getStringFromApp(R.string.purchase)
            isCancelButtonVisible = true
            // The safe call lets an explicit null listener through without a crash.
            onOkClickListener = View.OnClickListener {
                onResolvedListener?.invoke()
            }
        }.show(fragmentManager, null)
    }

    /**
     * Each constant holds the string resource used as the dialog body. For example, EDIT_NON_GOLD
     * makes contentText the text of ic_edit_non_gold_user_error.
     */
    enum class IcErrorType(@StringRes val stringRes: Int) {
        CREATE_NON_GOLD(R.string.ic_creation_non_gold_user_error),
        EDIT_NON_GOLD(R.string.ic_edit_non_gold_user_error),
        ADD_MEMBERS_NON_GOLD(R.string.ic_add_members_non_gold_user_error)
    }
}
