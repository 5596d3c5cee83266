/*
 * Lets the user replace the account email: initContents shows the current email from Pref and a
 * support link, and wires the save button to validation. validateEmailInfo checks the new address
 * locally and calls updateEmail only when no error was set; updateEmail sends it through
 * BackendManager and, on success, writes it to Pref and the cached user before leaving the screen.
 */
package com.ss.scenes.setting

import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.extensions.alert
import com.ss.common.extensions.appendLinkSpan
import com.ss.common.extensions.isEmailValid
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.messages.ContactSupportManager

class SettingUpdateEmailFragment : BaseMainFragment() {
    // region ui
    val settingsContactInfo: TextView?
        get() = view?.findViewById(R.id.settingsContactInfo)

    val settingsSaveButton: View?
        get() = view?.findViewById(R.id.settingsSaveButton)

    val settingsCurrentEmail: EditText?
        get() = view?.findViewById(R.id.settingsCurrentEmail)

    val settingsNewEmailInput: EditText?
        get() = view?.findViewById(R.id.settingsNewEmailInput)
    // endregion ui

    override fun getToolbarTitleRes(): Int? {
        return R.string.settings_update_email
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_settings_email
    }

    override fun initContents() {
        val content = SpannableStringBuilder()
        content.append("Need help?\n")
            .appendLinkSpan("Send us a message") {
                ContactSupportManager.contactSupport(this)
            }
        this.settingsContactInfo?.let {
            // LinkMovementMethod lets the clickable span react to taps; without it the link text
            // does nothing.
            it.movementMethod = LinkMovementMethod.getInstance()
            it.setText(content, TextView.BufferType.SPANNABLE)
        }

        this.settingsSaveButton?.let {
            it.onClick {
                validateEmailInfo()
            }
        }

        this.settingsCurrentEmail?.let {
            it.setText(Pref.user?.email)
        }
    }

    // region api
    private fun validateEmailInfo() {
        // Clearing the old error first makes a message from an earlier failed attempt disappear
        // once the input passes.
        this.settingsNewEmailInput?.setError(null)
        var focusView: View? = null

        val newEmail = this.settingsNewEmailInput?.text.toString()

        // Check for a valid email address.
        if (TextUtils.isEmpty(newEmail)) {
            this.settingsNewEmailInput?.setError(getString(R.string.error_field_required))
            focusView = this.settingsNewEmailInput
        } else if (!isEmailValid(newEmail)) {
            this.settingsNewEmailInput?.setError(getString(R.string.error_invalid_email))
            focusView = this.settingsNewEmailInput
        }

        // focusView is set only when a check failed, so it serves as the pass/fail flag: an empty
        // field sets the required error and focuses the input, while a well-formed address goes
        // straight to updateEmail.
        if (focusView != null) {
            focusView.requestFocus()
        } else {
            updateEmail()
        }
    }

    private fun updateEmail() {
        // The field is read again here; validateEmailInfo calls this synchronously, so it is the
        // text that just passed validation.
        val email = this.settingsNewEmailInput?.text.toString()
        showOrHideProgress(true)
        subscriptions.add(BackendManager.updateProfileEmail(email)
            .subscribe({
                showOrHideProgress(false)
                // The saved email is updated and the screen closed only when success is exactly
                // true; a false or null result keeps the user here and shows the server's message.
                if(it.success == true) {
                    alert("Your information has been updated!")
                    // The stored email and the cached user are both updated before the screen
                    // closes, so later reads of Pref see the new address.
                    Pref.email = email
                    Pref.user?.email = email
                    rvInfo.activity.forceBackPressed()
                } else alert(it.message)
            }, {
                showOrHideProgress(false)
                it.printStackTrace()
                // Any error from the request shows its localized message and leaves the saved
                // email unchanged.
                alert(it.localizedMessage)
            }))
    }
    // endregion api
}
