/*
 * Runs account deletion as a two-step confirmation. One layout holds two layers, and a DialogState
 * switches between them. Confirming the second step fetches the user's info. If a recurring
 * subscription is active, the dialog closes and reports the error to the foreground fragment.
 * Otherwise the account is deleted and the foreground fragment is notified. Requests are added to
 * the base fragment's subscriptions.
 */
package com.ss.scenes.setting.dialog

import android.view.View
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.App
import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.UserResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.showOrHide
import com.ss.scenes.base.AccountDeletedListener
import com.ss.scenes.base.BaseUIDialogFragment

class DeleteAccountDialog : BaseUIDialogFragment() {


    companion object {
        fun newInstance(): DeleteAccountDialog {
            return DeleteAccountDialog()
        }
    }


    /**
     * The dialog starts on the first confirmation layer. Only setState moves it on.
     */
    private var state: DialogState = DialogState.CONFIRM_FIRST

    /**
     * The state is stored before the refresh. If refreshing throws, the exception is printed and
     * the new state still applies on the next refresh.
     */
    internal fun setState(value: DialogState) {
        this.state = value
        try {
            this.refreshDialogState()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun initContent(contentView: View) {

        // Shows only the current state's layer (CONFIRM_FIRST unless setState ran earlier) before
        // the buttons are wired.
        refreshDialogState()

        val view = contentView.findViewById<View>(R.id.deleteAccountClose)

        view.onClick {
            dismiss()
        }

        initConfirmFirstLayoutUI()
        initConfirmSecondLayoutUI()
    }

    private fun initConfirmFirstLayoutUI() {
        DialogState.CONFIRM_FIRST.resolveContext(this) {
            val cancelButton = it.findViewById<View>(R.id.delete_account_cancel_first_button)
            val okButton = it.findViewById<TextView>(R.id.delete_account_confirm_first_button)


            cancelButton.onClick { this@DeleteAccountDialog.dismiss() }
            okButton.onClick {
                this@DeleteAccountDialog.setState(DialogState.CONFIRM_SECOND)
            }
        }
    }

    private fun initConfirmSecondLayoutUI() {
        DialogState.CONFIRM_SECOND.resolveContext(this) {
            val cancelButton = it.findViewById<View>(R.id.delete_account_cancel_second_button)
            val okButton = it.findViewById<TextView>(R.id.delete_account_confirm_second_button)

            cancelButton.onClick { this@DeleteAccountDialog.dismiss() }
            okButton.onClick { this@DeleteAccountDialog.checkForActiveSubscription() }
        }
    }

    /**
     * The progress indicator stays visible across both requests. It is hidden on the subscription
     * branch, on any error, or when deleteAccount finishes.
     */
    internal fun checkForActiveSubscription() {
        showOrHideProgress(true)

        subscriptions.add(BackendManager.getUserInfo()
            .subscribe({ user: UserResponse ->
                if (user.has_recurring_subscription == true) {
                    showOrHideProgress(false)
                    this@DeleteAccountDialog.dismiss()
                    this@DeleteAccountDialog.onDeleteAccountActiveSubscriptionError()
                } else {
                    deleteAccount()
                }
            }, { e: Throwable ->
                showOrHideProgress(false)
                alert(e.localizedMessage)
            }))
    }


    /**
     * Expects the progress indicator to be showing already. Both outcomes hide it.
     */
    private fun deleteAccount() {
        subscriptions.add(BackendManager.deleteAccount()
            .subscribe({ response: MessageResponse ->
                showOrHideProgress(false)
                this.reloadApp()
            }, { e: Throwable ->
                showOrHideProgress(false)
                alert(e.localizedMessage)
            }))
    }

    /**
     * Only notifies the foreground fragment, and only if it implements AccountDeletedListener.
     * Otherwise nothing happens after deletion.
     */
    private fun reloadApp() {
        val foregroundFragment = App.activity.foregroundFragment()

        if (foregroundFragment is AccountDeletedListener) {
            foregroundFragment.onAccountDeleted()
        }
    }

    private fun onDeleteAccountActiveSubscriptionError() {
        val foregroundFragment = App.activity.foregroundFragment()

        if (foregroundFragment is AccountDeletedListener) {
            foregroundFragment.onDeleteAccountActiveSubscriptionError()
        }
    }

    /**
     * Shows the layer whose state matches and hides every other one. Returns early if the content
     * view is gone.
     */
    private fun refreshDialogState() {
        val dialogState = this.state
        val content = this.contentView?.get() ?: return
        for (itemState in DialogState.values()) {
            val layer = content.findViewById<View>(itemState.getLayerId())
            layer.showOrHide(itemState === dialogState)
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.dialog_delete_account
    }

    /**
     * Each state holds the id of its layer in dialog_delete_account. refreshDialogState looks up
     * every state's layer, so each id must exist in that layout.
     */
    enum class DialogState(private val layerId: Int) :
        BaseUIDialogFragment.BaseDialogState {
        CONFIRM_FIRST(R.id.dialog_delete_account_confirm_first),
        CONFIRM_SECOND(R.id.dialog_delete_account_confirm_second);

        override fun getLayerId(): Int = layerId

        override fun states(): Array<BaseUIDialogFragment.BaseDialogState> = arrayOf(*values())
    }
}
