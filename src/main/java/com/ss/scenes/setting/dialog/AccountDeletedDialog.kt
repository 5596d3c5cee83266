/*
 * Sets up a base dialog fragment when it is built: the cancel button is hidden, the close button
 * is shown, and the message says the account was deleted.
 */
package com.ss.scenes.setting.dialog

import com.ss.scenes.base.BaseUIDialogFragment

class AccountDeletedDialog : BaseUIDialogFragment() {


    companion object {
        fun newInstance(): AccountDeletedDialog {
            return AccountDeletedDialog()
        }
    }


    init {
        isCancelButtonVisible = false
        isCloseButtonVisible = true
        contentText = "Your account has been deleted."
    }
}
