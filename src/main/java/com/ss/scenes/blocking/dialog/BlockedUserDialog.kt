package com.ss.scenes.blocking.dialog

import android.os.Bundle
import com.ss.scenes.base.BaseUIDialogFragment

class BlockedUserDialog : BaseUIDialogFragment() {

    /**
     * If the argument is missing, the screen is forced back.
     */
    private val toForceBack by lazy { arguments?.getBoolean(ARG_TO_FORCE_BACK, true) ?: true }

    init {
        setCancelButtonVisible(false)
        setTitleText("Oh! Oh!")
        setOnCancelClickListener {
            if (toForceBack)
                rvInfo.activity.forceBackPressed()
        }
        // OK reuses the cancel handler set above, and the cancel button is hidden. Both paths
        // therefore behave the same.
        setOnOkClickListener(onCancelClickListener)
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
