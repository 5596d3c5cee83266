/*
 * Opens the status-input bottom panel and wires its controls. The input is pre-filled with the old
 * status, and a live counter runs against a limit of 100 for premium users or 75 otherwise. Save
 * checks the length and the number of uppercase letters, then sends the status to the backend. On
 * success, the input area is swapped for a pulsing success view and the caller's callback receives
 * the new status. Close hides the panel.
 */
package com.ss.scenes.user

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import com.gigamole.library.PulseView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.activities.main.BottomPanelType
import com.ss.activities.main.showOrHideBottomPanel
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.UpdateUserModel
import com.ss.common.extensions.alert
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.user.view.UserInfoInputView

internal fun BaseMainFragment.showSetStatusBottomPanel(oldStatus: String?,
                                                       onSuccessAction:((String) -> Unit)? = null) {
    val view = rvInfo.activity.showOrHideBottomPanel(
            true,
            true,
            panelType = BottomPanelType.UserStatusInput)
    // With no panel view nothing is wired, and the callback is never invoked.
    if (view == null) {
        return
    }

    // Assumes a stored user; throws if Pref holds none.
    val user = Pref.user!!

    val statusInput = view.findViewById<UserInfoInputView>(R.id.profile_bottom_status_input)
    val statusCount = view.findViewById<TextView>(R.id.profile_bottom_status_count)
    val statusTotal = view.findViewById<TextView>(R.id.profile_bottom_status_total)
    val btnClose = view.findViewById<View>(R.id.profile_bottom_status_close)
    val btnSave = view.findViewById<View>(R.id.profile_bottom_status_save)

    val inputContainer = view.findViewById<View>(R.id.profile_bottom_status_input_container)
    val successContainer = view.findViewById<View>(R.id.profile_bottom_status_success_container)

    val pulse = view.findViewById<PulseView>(R.id.profile_bottom_status_pulse)

    // Must agree with the limit in validateStatusLength, which recomputes it from Pref.user; for a
    // non-premium user the total reads " / 75".
    val limit: Int = if (user.isPremium()) 100 else 75

    // the old status is set only once the input has been measured
    if (statusInput.measuredWidth > 0 && statusInput.measuredHeight > 0) {
        statusInput.text = oldStatus
    } else {
        // The listener removes itself after the first layout with a nonzero size, so the old text
        // is set once; earlier zero-size passes are ignored.
        statusInput.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (statusInput.measuredWidth > 0 && statusInput.measuredHeight > 0) {
                    statusInput.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    statusInput.text = oldStatus
                }
            }
        })
    }

    statusInput.lengthLimit = limit

    statusInput.inputTextWatcher = object: TextWatcher {
        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
           // Tracks the current length, so typing "hello" shows 5.
           statusCount.text = (s?.length ?: 0).toString()
        }
    }
    // Initial count comes straight from oldStatus, so "hi" shows 2 before any edit.
    statusCount.text = (oldStatus?.length ?: 0).toString()
    statusTotal.text = " / " + limit

    btnSave.onClick {
        // A null input counts as an empty string, which passes both checks.
        val newStatus = statusInput.text ?: ""
        if (!newStatus.validateStatusLength()) {
            alert(R.string.status_length_error)
            return@onClick
        }
        if (!newStatus.validateStatusUppercase()) {
            alert(R.string.status_uppercase_error)
            return@onClick
        }

        showOrHideProgress(true)
        // Kept in the fragment's subscriptions; both the success and the error path hide the
        // progress first.
        subscriptions.add(BackendManager.updateUserInfo(UpdateUserModel(
                status = newStatus)).subscribe({
            showOrHideProgress(false)

            hideKeyboard()
            // The caller's callback runs before the containers are swapped to the success view.
            onSuccessAction?.invoke(newStatus)

            inputContainer.visibility = View.GONE
            successContainer.visibility = View.VISIBLE

            pulse.startPulse()

        }, {
            showOrHideProgress(false)
            it.printStackTrace()
            alert(it.localizedMessage)
        }))
    }

    btnClose.onClick {
        rvInfo.activity.showOrHideBottomPanel(false, true)
    }
}

/**
 * Passes when the length is at most the limit: 75 characters pass for a non-premium user, 76 fail.
 */
private fun String.validateStatusLength(): Boolean {
    val user = Pref.user!!
    val limit: Int = if (user.isPremium()) 100 else 75

    return this.length <= limit
}

/**
 * Counts uppercase characters and allows up to 7; "HELLO WORLD" has 10 and fails.
 */
private fun String.validateStatusUppercase(): Boolean {
    var count = 0
    this.indices.forEach {
        if (this[it].isUpperCase()) {
            count++
        }
    }

    return count <= 7
}
