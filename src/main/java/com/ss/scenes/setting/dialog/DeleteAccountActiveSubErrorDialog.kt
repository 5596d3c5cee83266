/*
 * Sets up an error dialog when it is built. It has a red cross pulse icon and no cancel button,
 * and it tells the user that an active recurring subscription blocks account deletion until it is
 * cancelled in the store.
 */
package com.ss.scenes.setting.dialog

import com.ss.R
import com.ss.common.extensions.getColorFromApp
import com.ss.scenes.base.BaseUIDialogFragment

class DeleteAccountActiveSubErrorDialog : BaseUIDialogFragment() {

    init {
        pulseIconRes = R.drawable.ic_error_cross
        pulseIconColor = getColorFromApp(R.color.ss_red_light_light)
        isCancelButtonVisible = false

        contentText = "You currently have an active recurring subscription that must be cancelled before deleting your account. To cancel your subscription, please go to the Play Store > Payments and subscriptions."
    }


    companion object {
        fun newInstance(): DeleteAccountActiveSubErrorDialog {
            return DeleteAccountActiveSubErrorDialog()
        }
    }
}
