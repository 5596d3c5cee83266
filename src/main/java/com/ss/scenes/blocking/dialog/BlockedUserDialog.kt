/*
 * Shows a fixed-title notice with the cancel button hidden; OK runs the same listener as cancel,
 * which forces a back press on rvInfo's activity only when toForceBack is true.
 */
package com.ss.scenes.blocking.dialog

import android.os.Bundle
import android.view.View
import com.ss.scenes.base.BaseUIDialogFragment

class BlockedUserDialog : BaseUIDialogFragment() {

    /**
     * Defaults to true when the dialog was created without arguments.
     */
    private val toForceBack by lazy { arguments?.getBoolean(ARG_TO_FORCE_BACK, true) ?: true }

    init {
        isCancelButtonVisible = false
        titleText = "Oh! Oh!"
        onCancelClickListener = View.OnClickListener {
            if (toForceBack)
                rvInfo.activity.forceBackPressed()
        }
        onOkClickListener = onCancelClickListener
    }

    companion object {
        private const val ARG_TO_FORCE_BACK = "ARG_TO_FORCE_BACK"
        fun newInstance(toForceBack: Boolean) = BlockedUserDialog().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_TO_FORCE_BACK, toForceBack)
            }
        }
    }
}
