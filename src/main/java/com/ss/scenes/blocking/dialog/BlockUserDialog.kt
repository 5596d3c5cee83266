/*
 * Asks the user to confirm blocking or unblocking one member, runs the matching
 * UserBlockingManager call, then shows the result. The layout holds one layer per DialogState;
 * both layers are wired once in initContent, and assigning state only toggles which layer is
 * visible. On success onResolvedListener runs, and a later cancel after a block notifies the
 * foreground fragment.
 */
package com.ss.scenes.blocking.dialog

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.gigamole.library.PulseView
import com.mcxiaoke.koi.ext.onClick
import com.ss.App
import com.ss.R
import com.ss.common.backend.api.UserResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.getItem
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.BaseUIDialogFragment
import com.ss.scenes.base.UsersListenerFragment
import com.ss.scenes.blocking.manager.UserBlockingManager

class BlockUserDialog : BaseUIDialogFragment() {

    val user by lazy { arguments.getItem(ARG_USER_RESPONSE) as UserResponse }
    /**
     * Falls back to true when the flag or the arguments are missing, so a dialog built without
     * newInstance blocks.
     */
    val isToBlock by lazy { arguments?.getBoolean(ARG_IS_TO_BLOCK, true) ?: true }
    var onResolvedListener: (()->Unit)? = null

    init {
        // Only a successful block triggers follow-up; a finished unblock or an unconfirmed dialog
        // just closes. A listening fragment refreshes itself, otherwise the activity is forced
        // back.
        onCancelClickListener = View.OnClickListener {
            val fr = App.activity.foregroundFragment()
            if (state == BlockUserDialog.DialogState.SUCCESS && isToBlock) {
                if (fr is UsersListenerFragment)
                    fr.onUserBlocked()
                else
                    rvInfo.activity.forceBackPressed()
            }
        }
    }

    /**
     * Every assignment re-runs refreshDialogState; any exception there is printed and swallowed,
     * so changing state never throws to the caller.
     */
    private var state: BlockUserDialog.DialogState = BlockUserDialog.DialogState.MAIN
        set(value) {
            field = value
            try {
                refreshDialogState()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    /**
     * Each state is tied to one layer view id in dialog_block_user, which refreshDialogState shows
     * or hides.
     */
    enum class DialogState(private val layerId: Int) : BaseUIDialogFragment.BaseDialogState {
        MAIN(R.id.dialog_block_user_main_layer),
        SUCCESS(R.id.dialog_block_user_complete_layer);

        override fun getLayerId(): Int = layerId

        override fun states(): Array<BaseUIDialogFragment.BaseDialogState> = arrayOf(*values())
    }

    override fun getLayoutRes(): Int = R.layout.dialog_block_user

    override fun initContent(contentView: View) {
        // Runs first so only the MAIN layer is visible before the buttons are wired.
        refreshDialogState()
        initMainLayoutUI()
        initSuccessLayoutUI()
    }

    private fun initMainLayoutUI() {
        // Both layers reuse the same view ids, so each lookup goes through the root passed for
        // that layer.
        BlockUserDialog.DialogState.MAIN.resolveContext(this) { root ->
            val pulseView = root.findViewById<PulseView>(R.id.block_user_pulse_view)
            val titleView = root.findViewById<TextView>(R.id.block_user_title)
            val messageView = root.findViewById<TextView>(R.id.block_user_message)
            val cancelButton = root.findViewById<View>(R.id.block_user_cancel_button)
            val okButton = root.findViewById<TextView>(R.id.block_user_ok_button)
            pulseView.startPulse()
            titleView.text = getString(
                    if (isToBlock)  R.string.block_member else  R.string.unblock_member,
                    user.screen_name
            )
            messageView.text = getString(
                    if (isToBlock)  R.string.confirm_blocking_user else  R.string.confirm_unblocking_user,
                    user.screen_name
            )
            cancelButton.onClick {
                dismiss()
            }
            okButton.setText(
                    if (isToBlock)  R.string.block else  R.string.unblock
            )
            okButton.onClick {
                blockUnBlockUser()
            }
        }
    }

    private fun initSuccessLayoutUI() {
        BlockUserDialog.DialogState.SUCCESS.resolveContext(this) { root ->
            val pulseView = root.findViewById<PulseView>(R.id.block_user_pulse_view)
            val titleView = root.findViewById<TextView>(R.id.block_user_title)
            val messageView = root.findViewById<TextView>(R.id.block_user_message)
            val okButton = root.findViewById<View>(R.id.block_user_ok_button)
            pulseView.startPulse()
            titleView.text = getString(
                    if (isToBlock) R.string.user_is_blocked else R.string.user_is_unblocked,
                    user.screen_name
            )
            messageView.text = getString(
                    if (isToBlock) R.string.you_have_blocked_user else R.string.you_have_unblocked_user,
                    user.screen_name
            )
            okButton.onClick {
                dismiss()
            }
        }
    }

    internal fun blockUnBlockUser() {
        // Chooses the manager call by mode; for example, isToBlock true calls blockUser(user.id),
        // false calls unBlockUser(user.id).
        val action = if (isToBlock) UserBlockingManager::blockUser else UserBlockingManager::unBlockUser
        showOrHideProgress(true)
        subscriptions.add(action(user.id)
                .subscribe({
                    showOrHideProgress(false)
                    // Switches to the SUCCESS layer; on error the dialog stays on MAIN, so OK can
                    // be pressed again.
                    state = BlockUserDialog.DialogState.SUCCESS
                    onResolvedListener?.invoke()
                }, {
                    showOrHideProgress(false)
                    alert(it.localizedMessage)
                }))
    }

    private fun refreshDialogState() {
        // The local shadows the property, so every layer is compared with one value; with SUCCESS,
        // the main layer is hidden and the complete layer shown. Nothing happens while contentView
        // holds no view.
        val state = state
        contentView?.get()?.apply {
            BlockUserDialog.DialogState.values().forEach { s ->
                findViewById<View>(s.getLayerId()).showOrHide(s == state)
            }
        }
    }

    companion object {
        private const val ARG_USER_RESPONSE = "ARG_USER_RESULT"
        private const val ARG_IS_TO_BLOCK = "ARG_IS_TO_BLOCK"
        fun newInstance(user: UserResponse, isToBlock: Boolean) = BlockUserDialog().apply {
            arguments = Bundle().apply {
                putSerializable(ARG_USER_RESPONSE, user)
                putSerializable(ARG_IS_TO_BLOCK, isToBlock)
            }
        }
    }
}
