/*
 * Shows a dialog for editing the profile status, prefilled with a value passed in through the
 * fragment arguments. Pressing update checks the text's length and uppercase count locally, then
 * sends it to the backend while progress is shown. On success it alerts the response message,
 * closes the dialog and passes the new status to the listener. On failure it alerts the error and
 * stays open.
 */
package com.ss.scenes.profile.dialog

import android.os.Bundle
import android.view.View
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.UpdateUserModel
import com.ss.common.extensions.alert
import com.ss.scenes.base.BaseUIDialogFragment
import com.ss.scenes.user.view.UserInfoInputView

class ProfileStatusInputDialog : BaseUIDialogFragment() {

    companion object {
        const val ARG_OLD_STATUS = "arg_old_status"

        fun newInstance(oldStatus: String?): ProfileStatusInputDialog {
            val fragment = ProfileStatusInputDialog()
            val args = Bundle(1)
            args.putSerializable(ARG_OLD_STATUS, oldStatus)
            fragment.arguments = args
            return fragment
        }
    }

    val oldStatus: String? by lazy {
        arguments?.getString(ARG_OLD_STATUS)
    }


    /**
     * Called only after a successful backend update, just after dismiss, with the status that was
     * sent.
     */
    var onResolvedListener: ((String) -> Unit)? = null

    override fun initContent(contentView: View) {
        super.initContent(contentView)

        val inputDialog = contentView.findViewById<UserInfoInputView>(R.id.dialog_status_input)
        val cancel = contentView.findViewById<View>(R.id.dialog_status_cancel_button)
        val update = contentView.findViewById<View>(R.id.dialog_status_update_button)

        inputDialog.text = oldStatus

        cancel.onClick {
            dismiss()
        }

        update.onClick {
            updateStatus(inputDialog.text.toString())
        }

    }

    private fun updateStatus(status: String) {
        // Length is checked first, so text that breaks both rules reports only the length error.
        if (!validateStatusLength(status)) {
            alert(R.string.status_length_error)
            return
        }
        if (!validateStatusUppercase(status)) {
            alert(R.string.status_uppercase_error)
            return
        }
        showOrHideProgress(true)
        subscriptions.add(BackendManager.updateUserInfo(UpdateUserModel(status = status)).subscribe({ response ->
            showOrHideProgress(false)
            alert(response.message)
            dismiss()
            onResolvedListener?.invoke(status)
        }, { error ->
            showOrHideProgress(false)
            error.printStackTrace()
            alert(error.localizedMessage)
        }))
    }

    private fun validateStatusLength(status: String): Boolean {
        // A premium user gets 100 characters and others 75, so an 80-character status passes only
        // for premium; the `!!` throws if no user is stored.
        val added = if (Pref.user!!.isPremium()) 100 else 75
        return status.length <= added
    }

    private fun validateStatusUppercase(status: String): Boolean {
        // Counts uppercase characters, so "HELLO World" has 6 and passes, while 8 capitals fail.
        return status.fold(0, { acc, ch -> if (ch.isUpperCase()) acc + 1 else acc }) <= 7
    }

    override fun getLayoutRes(): Int {
        return R.layout.dialog_profile_status_input
    }
}
