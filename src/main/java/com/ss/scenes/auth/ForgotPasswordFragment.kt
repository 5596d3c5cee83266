/*
 * Shows a form for an email address and sends a password reset request for it to the backend.
 * initContents wires the button to requestPasswordReset, which checks the field, shows progress
 * and adds the backend call to the fragment's subscriptions. On success a confirmation dialog is
 * shown whose buttons both go back; on failure the error message is alerted and progress is
 * hidden.
 */
package com.ss.scenes.auth

import android.view.View
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.common.backend.BackendManager
import com.ss.common.extensions.alert
import com.ss.scenes.auth.view.AuthInputView
import com.ss.scenes.base.BaseAuthFragment
import com.ss.scenes.base.BaseUIDialogFragment

/**
 * Requests the password reset.
 */
class ForgotPasswordFragment : BaseAuthFragment() {

  companion object {

    fun newInstance() = ForgotPasswordFragment()
  }

  /**
   * Looked up from the inflated view on each access, so it is null before the view exists or after
   * it is gone, and every use goes through a safe call.
   */
  val requestPasswordResetButton: View?
    get() = this.view?.findViewById(R.id.requestPasswordResetButton)
  val forgotPasswordEmail: AuthInputView?
    get() = this.view?.findViewById(R.id.forgotPasswordEmail)

  override fun getLayoutRes(): Int = R.layout.fragment_auth_forgot_password

  override fun initContents() {
    this.requestPasswordResetButton?.onClick { this.requestPasswordReset() }
  }

  /**
   * Sends the request to the server
   */
  private fun requestPasswordReset() {
    // Reset errors.
    this.forgotPasswordEmail?.error = null

    // Store the value at the time of the request.
    val email = this.forgotPasswordEmail?.text

    // A missing or empty email stops here with the error on the field and focus moved to it; no
    // progress is shown and no request is sent.
    if (email.isNullOrEmpty()) {
      this.forgotPasswordEmail?.error = getString(R.string.error_field_required)
      this.forgotPasswordEmail?.requestFocus()
      return
    }

    this.showOrHideProgress(true)

    this.subscriptions.add(BackendManager.requestPasswordReset(email)
        .subscribe({ resp ->
          if (this.isAdded && this.fragmentManager != null) {
            this.showOrHideProgress(false)
            displayResultPopup()
          }
        },
            {
              it.printStackTrace()
              alert(it.localizedMessage)
              this.showOrHideProgress(false)
            }))

  }

  /**
   * Displays a popup confirming that everything is ok.
   */
  private fun displayResultPopup() {
    val dialog = BaseUIDialogFragment()
    dialog.pulseIconRes = R.drawable.ic_record_done
    dialog.titleText = getString(R.string.reset_password_link_sent)
    dialog.contentText = getString(R.string.password_reset_requested)
    dialog.okButtonText = getString(R.string.ok)
    dialog.isCancelButtonVisible = false
    // Both buttons go back, so closing the confirmation in either way also leaves this screen.
    dialog.onCancelClickListener = View.OnClickListener { this.activity?.onBackPressed() }
    dialog.onOkClickListener = View.OnClickListener { this.activity?.onBackPressed() }
    dialog.show(childFragmentManager, null)
  }

  override val isWeakSubscriptions = true
}
