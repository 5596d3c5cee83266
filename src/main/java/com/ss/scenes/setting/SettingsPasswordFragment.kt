/*
 * Lets the user change their password by validating three inputs locally and then sending them to
 * the backend. A save click runs validatePasswordInfo, which marks and focuses at most one invalid
 * field. If no field is marked, it calls updatePassword, which reads the fields again and makes
 * the request. On success the new password is stored in Pref and the screen is closed. The screen
 * also shows a help line whose link calls ContactSupportManager.contactSupport.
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
import com.ss.common.backend.api.ErrorReason
import com.ss.common.extensions.alert
import com.ss.common.extensions.appendLinkSpan
import com.ss.common.extensions.errorReason
import com.ss.common.extensions.isPasswordValid
import com.ss.scenes.base.BaseMainFragment
import com.ss.scenes.messages.ContactSupportManager

class SettingsPasswordFragment : BaseMainFragment() {

    override fun getLayoutRes(): Int = R.layout.fragment_settings_password

    val settingsContactInfo: TextView? get() = view?.findViewById(R.id.settingsContactInfo)
    val settingsSaveButton: View? get() = view?.findViewById(R.id.settingsSaveButton)

    val settingsCurrentPasswordInput: EditText? get() = view?.findViewById(R.id.settingsCurrentPasswordInput)
    val settingsNewPasswordInput: EditText? get() = view?.findViewById(R.id.settingsNewPasswordInput)
    val settingsPasswordConfirmationInput: EditText? get() = view?.findViewById(R.id.settingsPasswordConfirmationInput)

    override fun getToolbarTitleRes() = R.string.settings_update_password

    override fun initContents() {
        SpannableStringBuilder().apply {
            append("Need help?\n")
            appendLinkSpan("Send us a message") {
                ContactSupportManager.contactSupport(this@SettingsPasswordFragment)
            }
            settingsContactInfo?.let {
                // Without LinkMovementMethod the TextView ignores taps on the link span and the
                // support action never runs.
                it.movementMethod = LinkMovementMethod.getInstance()
                it.setText(this, TextView.BufferType.SPANNABLE)
            }
        }

        settingsSaveButton?.onClick { validatePasswordInfo() }
    }

    private fun validatePasswordInfo() {
        // Errors from an earlier attempt are cleared first, so a field that is now valid does not
        // keep its old marker.
        settingsCurrentPasswordInput?.error = null
        settingsNewPasswordInput?.error = null
        settingsPasswordConfirmationInput?.error = null

        val newPass = settingsNewPasswordInput?.text.toString()
        val newPassConfirmation = settingsPasswordConfirmationInput?.text.toString()

        // Set by whichever check fails; a non-null value afterwards means the request must not be
        // sent.
        var focusView: EditText? = null

        // Marks the input with an error and returns true when it is empty or not a valid password.
        fun checkPasswordInput(element: EditText?, isCurrentPassword: Boolean): Boolean {
            var result = false
            val password = element?.text.toString()
            if (TextUtils.isEmpty(password)) {
                element?.apply {
                    setError(getString(R.string.error_field_required), null)
                    focusView = this
                }
                result = true
            } else if (!isPasswordValid(password, isCurrentPassword)) {
                element?.apply {
                    setError(getString(R.string.error_invalid_password), null)
                    focusView = this
                }
                result = true
            }

            return result
        }

        // The && chain stops at the first failure, so only one field is marked per attempt. For
        // example, an empty current password is flagged and the new password is not checked at
        // all. The match check runs only when both fields passed, and it compares the new password
        // with its confirmation exactly.
        if (!checkPasswordInput(settingsCurrentPasswordInput, true)
                && !checkPasswordInput(settingsNewPasswordInput, false)
                && newPass != newPassConfirmation) {
            settingsPasswordConfirmationInput?.apply {
                setError(getString(R.string.error_passwords_dont_match), null)
                focusView = this
            }
        }

        if (focusView != null) {
            focusView?.requestFocus()
        } else {
            updatePassword()
        }
    }

    private fun updatePassword() {
        // The fields are read again here rather than passed in from validatePasswordInfo; all
        // three, including the confirmation, go to the backend.
        val oldPass = settingsCurrentPasswordInput?.text.toString()
        val newPass = settingsNewPasswordInput?.text.toString()
        val newPassConfirmation = settingsPasswordConfirmationInput?.text.toString()

        // The progress indicator is hidden in both the success and the error callbacks, so every
        // finished request clears it.
        showOrHideProgress(true)
        subscriptions.add(
                BackendManager
                        .updateProfilePassword(oldPass, newPass, newPassConfirmation)
                        .subscribe({
                            showOrHideProgress(false)
                            // Comparing success with true treats a null flag as failure, so that
                            // case falls through to the server's message.
                            if (it.success == true) {
                                alert("Your information has been updated!")
                                // The stored password is replaced only after the backend accepts
                                // the change, and only then is the screen closed.
                                Pref.password = newPass
                                rvInfo.activity.forceBackPressed()
                            } else alert(it.message)
                        }, {
                            showOrHideProgress(false)
                            it.printStackTrace()
                            // An InvalidCredentials error is taken to mean the current password
                            // was wrong and gets its own message; any other error shows its
                            // localized message.
                            if (it.errorReason() == ErrorReason.InvalidCredentials) {
                                alert(R.string.error_wrong_current_password)
                            } else {
                                alert(it.localizedMessage)
                            }
                        })
        )
    }
}
