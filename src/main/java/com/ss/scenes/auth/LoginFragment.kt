/*
 * Login screen offering sign-in with email or username and password, or with Google. The form path
 * runs attemptLogin, then BackendManager.login, with one retry using a trimmed password, then
 * onLoginSuccess, which stores the token, user, settings and credentials in Pref and opens the
 * main activity when a user is returned. The Google path starts from gpLoginContainer; the manager
 * reports through the callback registered in initContents and gets activity results through
 * onActivityResult. A successful Google login goes to authGP, which opens social signup or calls
 * loginGP. Every backend call is added to subscriptions.
 */
package com.ss.scenes.auth

import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.ss.R
import com.ss.activities.base.BaseActivity
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.LoginResponse
import com.ss.common.backend.api.SocialLoginModel
import com.ss.common.backend.api.UserSettingsResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.appendLinkSpan
import com.ss.common.extensions.getStringFromApp
import com.ss.common.extensions.isPasswordValid
import com.ss.common.extensions.log
import com.ss.common.extensions.openLinkInBrowser
import com.ss.common.social.BaseLoginManager
import com.ss.common.social.GoogleLoginManager
import com.ss.common.social.model.GoogleLoginData
import com.ss.common.thirdparty.logger.EventLogger
import com.ss.scenes.base.BaseAuthFragment

/**
 * A login screen that offers login via email/password.
 */
class LoginFragment : BaseAuthFragment() {

  /**
   * Each view property queries the inflated layout on access and returns null when no view exists.
   */
  val password: EditText?
    get() = view?.findViewById(R.id.password)
  val loginButton: Button?
    get() = view?.findViewById(R.id.loginButton)
  val toolbarBackButton: View?
    get() = view?.findViewById(R.id.toolbarBackButton)
  val gpLoginContainer: View?
    get() = view?.findViewById(R.id.gpLoginContainer)
  val forgotPasswordText: View?
    get() = view?.findViewById(R.id.forgotPasswordText)
  val emailOrUsername: AutoCompleteTextView?
    get() = view?.findViewById(R.id.emailOrUsername)
  val loginPrivacyPolicy: TextView?
    get() = view?.findViewById(R.id.loginPrivacyPolicy)

  /**
   * Set to null in onDetach, which is why every use of it is a safe call.
   */
  private var googleLoginManager: BaseLoginManager<GoogleLoginData>? = GoogleLoginManager()

  override fun initContents() {

    // A success with a model continues to authGP; otherwise progress is hidden, and the fixed
    // alert appears only when an error message was given, so a failure with a null message ends
    // silently.
    this.googleLoginManager?.init(object : BaseLoginManager.LoginCallback<GoogleLoginData> {

      override fun onLoginResult(status: GoogleLoginData?, socialModel: SocialLoginModel?, success: Boolean, errorMessage: String?) {
        if (success && socialModel != null) {
          authGP(socialModel)
        } else {
          showOrHideProgress(false)
          if (errorMessage != null) alert("Failed to login.")
        }
      }
    })

    // Set up the login form.
    this.password?.setOnEditorActionListener { _, id, _ ->
      if (id == EditorInfo.IME_NULL) {
        attemptLogin()
        true
      } else {
        false
      }
    }

    this.loginButton?.onClick {
      EventLogger.log("Button clicked. text=${this.loginButton?.text}")
      attemptLogin()
    }

    this.toolbarBackButton?.onClick {
      authActivity.onBackPressed()
    }

    this.gpLoginContainer?.onClick {
      EventLogger.log("Google Plus button clicked.")

      // When Google services are unavailable an alert is shown and no login is started.
      if (!GoogleLoginManager.isGoogleAvailable()) {
        alert(requireContext().getString(R.string.google_services_not_available))
        return@onClick
      }

      this.googleLoginManager?.performLogin(this.activity)
    }

    this.forgotPasswordText?.onClick {
      (authActivity as BaseActivity).gotoFragment(ForgotPasswordFragment.newInstance())
    }

    // Highlight links within the text description.
    val linkBuilder = SpannableStringBuilder()

    // The privacy policy text becomes a clickable span; any exception from opening the browser is
    // printed rather than thrown out of the click handler.
    linkBuilder.appendLinkSpan(getStringFromApp(R.string.privacy_policy_link)) {
      try {
        openLinkInBrowser("https://www.karaoke.example/privacy", context)
      } catch (err: Exception) {
        err.printStackTrace()
      }
    }

    this.loginPrivacyPolicy?.apply {
      // LinkMovementMethod is what lets taps on the span reach its click handler.
      movementMethod = LinkMovementMethod.getInstance()
      setText(linkBuilder, TextView.BufferType.SPANNABLE)
    }
  }

  override fun onDetach() {
    // After detach, onActivityResult and loginGP's logout become no-ops through their safe calls.
    googleLoginManager = null
    super.onDetach()
  }

  /**
   * Attempts to sign in the account specified by the login form.
   * If there are form errors (invalid email, missing fields, etc.), the
   * errors are presented and no actual login attempt is made.
   */
  private fun attemptLogin() {

    // Reset errors.
    this.emailOrUsername?.error = null
    this.password?.error = null

    // Store values at the time of the login attempt.
    val email = this.emailOrUsername?.text.toString().trim()
    val password = this.password?.text.toString()

    var focusView: View? = null

    // Check for missing fields and a valid password.
    when {
      // The when stops at the first failing check, so at most one field shows an error; with both
      // fields empty, only the email is flagged.
      TextUtils.isEmpty(email) -> {
        this.emailOrUsername?.error = getString(R.string.error_field_required)
        focusView = this.emailOrUsername
      }

      TextUtils.isEmpty(password) -> {
        this.password?.setError(getString(R.string.error_field_required), null)
        focusView = this.password
      }

      // A non-empty password must also pass isPasswordValid before any request is sent.
      !isPasswordValid(password, true) -> {
        this.password?.setError(getString(R.string.error_invalid_password), null)
        focusView = this.password
      }
    }

    if (focusView != null) {
      // There was an error; don't attempt login and focus the first
      // form field with an error.
      focusView.requestFocus()
    } else {
      // Show a progress spinner, and kick off a background task to
      // perform the user login attempt.
      showOrHideProgress(true)

      this.subscriptions.add(BackendManager.login(email, password)
          .subscribe({ listResp ->
            this.onLoginSuccess(listResp, email, password)

          }, {
            // On failure the login is retried once with a trimmed password, but only if trimming
            // changed it; for example "secret " is retried as "secret", and on success the trimmed
            // value is stored. Otherwise the first error is alerted directly.
            val newPassword = password.trim()

            if (password != newPassword) {
              this.subscriptions.add(BackendManager.login(email, newPassword)
                  .subscribe({ listResp ->
                    this.onLoginSuccess(listResp, email, newPassword)

                  }, {
                    it.printStackTrace()
                    alert(it.localizedMessage)
                    this.showOrHideProgress(false)
                  }))
            } else {
              it.printStackTrace()
              alert(it.localizedMessage)
              this.showOrHideProgress(false)
            }
          }))
    }
  }

  override fun getLayoutRes(): Int = R.layout.fragment_auth_login

  /**
   * Stores pref data coming from [response], along with [email] and [password].
   */
  fun onLoginSuccess(response: LoginResponse, email: String? = null, password: String? = null) {

    log(response.toString())

    // Stored before the user check, so the token, credentials and settings are saved even when no
    // user comes back; settings fall back to a default UserSettingsResponse when the user has
    // none.
    Pref.remember = true
    Pref.token = response.token
    Pref.user = response.user
    Pref.userSettings = response.user?.settings ?: UserSettingsResponse()
    Pref.email = email
    Pref.password = password
    this.showOrHideProgress(false)

    // Progress is already hidden, so a response without a user leaves the screen open with the
    // data stored but does not navigate.
    if (response.user == null) return

    this.authActivity.openMainActivity()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // Forwarded so the Google manager can finish the sign-in that performLogin started.
    this.googleLoginManager?.manageActivityResult(requestCode, resultCode, data)
  }

  /**
   * Calls the backend server to check if the user exists.
   */
  private fun authGP(socialModel: SocialLoginModel) {

    showOrHideProgress(true)

    this.subscriptions.add(BackendManager.checkUnique(socialModel.email).subscribe({

          // success == true leads to the social signup screen with the model; false, null or a
          // failed request all fall through to loginGP.
          if (it.success == true) {
            (authActivity as BaseActivity).gotoFragment(SignupSocialFragment.newInstance(socialModel))
          } else {
            loginGP(socialModel)
          }

        },
        {
          loginGP(socialModel)
        }))
  }

  /**
   * Calls the backend server to login via social.
   */
  private fun loginGP(socialModel: SocialLoginModel) {

    showOrHideProgress(true)

    this.subscriptions.add(BackendManager.loginGP(socialModel)
        .subscribe({
          onLoginSuccess(it)
        },
        {
          // Besides alerting the error, a failed social login also calls performLogout on the
          // Google manager.
          showOrHideProgress(false)
          it.printStackTrace()
          alert(it.localizedMessage)
          this.googleLoginManager?.performLogout()
        }))
  }
}
