/*
 * Runs the signup screen. It wires the buttons and link text, checks the form fields locally, and
 * then runs a chain of backend calls before it creates the account. Pressing signup copies the
 * inputs into the s-prefixed fields and checks them in a fixed order. If they pass, it checks that
 * the username is unique, then the email, then submits the signup, and each step starts the next
 * only from its success callback. Google sign-in returns through the login manager's callback,
 * which checks the email to choose between the social signup screen and a Google login. Every
 * request is added to subscriptions, and progress is shown while a chain runs.
 */
package com.ss.scenes.auth

import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.mcxiaoke.koi.ext.onClick
import com.mcxiaoke.koi.log.logd
import com.ss.R
import com.ss.activities.base.BaseActivity
import com.ss.common.Pref
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.LoginResponse
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.SocialLoginModel
import com.ss.common.backend.api.UserSettingsResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.appendLinkSpan
import com.ss.common.extensions.getStringFromApp
import com.ss.common.extensions.isBirthDateAllowed
import com.ss.common.extensions.isEmailValid
import com.ss.common.extensions.isPasswordValid
import com.ss.common.extensions.isUserNameValid
import com.ss.common.extensions.log
import com.ss.common.extensions.openLinkInBrowser
import com.ss.common.social.BaseLoginManager
import com.ss.common.social.GoogleLoginManager
import com.ss.common.social.model.GoogleLoginData
import com.ss.common.thirdparty.logger.EventLogger
import com.ss.scenes.auth.view.AuthInputView
import com.ss.scenes.base.BaseAuthFragment
import com.ss.scenes.payment.dialog.PaymentDialogsManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SignupFragment : BaseAuthFragment() {

    /**
     * Copy of the form taken when signup is pressed. The uniqueness and signup callbacks read
     * these fields, not the live views, so edits made while a request runs do not change what is
     * sent.
     */
    private var sFirstName: String? = null
    private var sLastName: String? = null
    private var sUserName: String? = null
    private var sPassword: String? = null
    private var sEmail: String? = null
    private var sDate: Date? = null
    private var sGender: String? = null
    private var sMailChimpAccepted: Boolean? = null

    /**
     * Nullable so that onDetach can drop it. Every later use goes through a safe call, so it does
     * nothing after detach.
     */
    private var googleLoginManager: BaseLoginManager<GoogleLoginData>? = GoogleLoginManager()

    /**
     * Assigned in initContents. Calling selectActiveView before that would throw, because the
     * lateinit property is still unset.
     */
    private lateinit var selectableItems: List<AuthInputView>

    /**
     * Each of these getters looks the view up again on every access and returns null while the
     * fragment has no view.
     */
    val fbLoginContainer get() = this.view?.findViewById<View>(R.id.fbLoginContainer)
    val gpLoginContainer get() = this.view?.findViewById<View>(R.id.gpLoginContainer)

    val toolbarBackButton: View? get() = this.view?.findViewById(R.id.toolbarBackButton)
    val signupButton: View? get() = this.view?.findViewById(R.id.signupButton)

    val signupFirstName: AuthInputView? get() = this.view?.findViewById(R.id.signupFirstName)
    val signupLastName: AuthInputView? get() = this.view?.findViewById(R.id.signupLastName)
    val signupUsername: AuthInputView? get() = this.view?.findViewById(R.id.signupUsername)
    val signupEmail: AuthInputView? get() = this.view?.findViewById(R.id.signupEmail)
    val signupPassword: AuthInputView? get() = this.view?.findViewById(R.id.signupPassword)
    val signupGender: AuthInputView? get() = this.view?.findViewById(R.id.signupGender)
    val signupBirthday: AuthInputView? get() = this.view?.findViewById(R.id.signupBirthday)
    val signupTermsView: TextView? get() = this.view?.findViewById(R.id.signupTermsView)
    val signupPrivacyPolicy: TextView? get() = this.view?.findViewById(R.id.signupPrivacyPolicy)
    val signupMailChimpCheckbox: CheckBox? get() = this.view?.findViewById(R.id.signupMailChimpCheckbox)

    /**
     * The Google callback is registered before any button can start a login, because performLogin
     * reports its result to that callback.
     */
    override fun initContents() {
        // init google login manager
        googleLoginManager?.init(object : BaseLoginManager.LoginCallback<GoogleLoginData> {
            override fun onLoginResult(result: GoogleLoginData?, socialLoginModel: SocialLoginModel?, isSuccess: Boolean, message: String?) {
                // Success needs both the flag and a model. authGP then checks the model's email
                // with the backend.
                if (isSuccess && socialLoginModel != null) {
                    authGP(socialLoginModel)
                } else {
                    showOrHideProgress(false)
                    // The alert shows fixed text and appears only when the manager gives a
                    // message. With a null message, the only visible effect is that progress is
                    // hidden.
                    message?.let {
                        try {
                            alert("Failed to login.")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        })

        fbLoginContainer?.onClick {
            EventLogger.log("Facebook button clicked.")
        }

        gpLoginContainer?.onClick {
            EventLogger.log("Google Plus button clicked.")
            // If Google services are missing, the user gets an alert and performLogin is never
            // called.
            if (!GoogleLoginManager.isGoogleAvailable()) {
                alert(requireContext().getString(R.string.google_services_not_available))
                return@onClick
            }

            // The login result comes back through onActivityResult below, which passes it on to
            // the manager.
            googleLoginManager?.performLogin(activity)
        }

        toolbarBackButton?.onClick {
            authActivity.onBackPressed()
        }

        signupButton?.onClick {
            authActivity.hideKeyboard()
            attemptSignup()
        }

        // listOfNotNull leaves out any field that is not in the layout, so the list holds only
        // views that exist.
        selectableItems = listOfNotNull(signupFirstName, signupLastName, signupUsername, signupEmail,
                signupPassword, signupGender, signupBirthday)

        // Tapping any input makes it the only active one, through selectActiveView.
        selectableItems.forEach { view ->
            view.inputClickListener = View.OnClickListener {
                logd("AuthInputView", "On Click")
                selectActiveView(view)
            }
        }

        // The privacy policy text is built as a clickable span. Browser errors are caught, so a
        // failed launch only prints a stack trace.
        val explanationString = SpannableStringBuilder()
        explanationString.appendLinkSpan(getStringFromApp(R.string.privacy_policy_link), onClick = {
            try {
                openLinkInBrowser(context = context, url = "https://www.melodia.example/privacy")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })

        // LinkMovementMethod is needed for the span's click handler to receive touches.
        signupPrivacyPolicy?.apply {
            movementMethod = LinkMovementMethod.getInstance()
            setText(explanationString, TextView.BufferType.SPANNABLE)
        }

        initTermsAndConditions()
    }

    private fun initTermsAndConditions() {
        // Fixed text followed by a span that opens the terms dialog in the child fragment manager,
        // with an empty completion callback.
        val signupPolicy = SpannableStringBuilder()
        signupPolicy.append("By clicking signup I acknowledge that I have read and understand ")
        signupPolicy.appendLinkSpan("Melodia's Terms of Use.", onClick = {
            PaymentDialogsManager.showTermsDialog(getChildFragmentManager(), {})
        })

        signupTermsView?.apply {
            movementMethod = LinkMovementMethod.getInstance()
            setText(signupPolicy, TextView.BufferType.SPANNABLE)
        }
    }

    /**
     * Clearing the manager here turns any later Google callback or activity result into a no-op.
     */
    override fun onDetach() {
        googleLoginManager = null
        super.onDetach()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results are passed on to the Google manager, which delivers them to the callback set in
        // initContents.
        super.onActivityResult(requestCode, resultCode, data)
        // Google Plus
        googleLoginManager?.manageActivityResult(requestCode, resultCode, data)
    }

    override fun getLayoutRes(): Int = R.layout.fragment_auth_signup

    /**
     * Each item is set active only if it equals activeView. With no argument every item is
     * deactivated, as happens when a valid form is submitted.
     */
    private fun selectActiveView(activeView: AuthInputView? = null) {
        selectableItems.forEach {
            it.isInputActive = it == activeView
        }
    }

    /**
     * Clears the errors on the five text fields only. Gender and birthday problems are reported
     * with alerts instead.
     */
    private fun attemptSignup() {
        signupFirstName?.error = null
        signupLastName?.error = null
        signupUsername?.error = null
        signupEmail?.error = null
        signupPassword?.error = null

        // Store values at the time of the signup attempt.
        sFirstName = signupFirstName?.text?.trim()?.toString()
        sLastName = signupLastName?.text?.trim()?.toString()
        sUserName = signupUsername?.text?.trim()?.toString()
        sEmail = signupEmail?.text?.trim()?.toString()
        // The password is stored untrimmed, so leading or trailing spaces are part of it. The
        // other text fields are trimmed.
        sPassword = signupPassword?.text
        sGender = signupGender?.gender
        sDate = signupBirthday?.selectedDate
        sMailChimpAccepted = signupMailChimpCheckbox?.isChecked

        var focusView: AuthInputView? = null

        // The else-if chain reports only the first failing check. For example, an empty first name
        // together with a bad email flags only the first name.
        if (TextUtils.isEmpty(sFirstName)) {
            signupFirstName?.error = getString(R.string.error_field_required)
            focusView = signupFirstName
        }
        else if (TextUtils.isEmpty(sLastName)) {
            signupLastName?.error = getString(R.string.error_field_required)
            focusView = signupLastName
        }
        else if (TextUtils.isEmpty(sUserName)) {
            signupUsername?.error = getString(R.string.error_field_required)
            focusView = signupUsername
        }
        else if (!isUserNameValid(sUserName)) {
            signupUsername?.error = getString(R.string.error_invalid_username)
            alert(R.string.error_invalid_username_extended)
            focusView = signupUsername
        }
        else if (TextUtils.isEmpty(sEmail)) {
            signupEmail?.error = getString(R.string.error_field_required)
            focusView = signupEmail
        }
        else if (!isEmailValid(sEmail)) {
            signupEmail?.error = getString(R.string.error_invalid_email)
            focusView = signupEmail
        }
        else if (TextUtils.isEmpty(sPassword)) {
            signupPassword?.error = getString(R.string.error_field_required)
            focusView = signupPassword
        }
        else if (!isPasswordValid(sPassword)) {
            signupPassword?.error = getString(R.string.error_invalid_password)
            focusView = signupPassword
        }
        else if (sDate == null) {
            focusView = signupBirthday
            alert("Birth Date is required")
        }
        else if (sDate?.isBirthDateAllowed() == false) {
            focusView = signupBirthday
            alert("You must be over the age of 13 to create a Melodia account")
        }

        // Validation fails only when there is a view to focus
        if (focusView != null) {
            focusView.requestFocus()
            selectActiveView(focusView)
        } else {
            // Progress stays on until one of the backend callbacks hides it or the screen moves
            // on.
            showOrHideProgress(true)
            selectActiveView()

            checkUserNameUniqueness()
        }

    }

    private fun checkUserNameUniqueness() {
        // success true means the screen name is free and leads to the email check. Any other
        // result marks the username field and ends the chain.
        subscriptions.add(BackendManager.checkUnique(screenName = sUserName).subscribe({
            if(it?.success == true) {
                checkEmailUniqueness()
            } else {
                showOrHideProgress(false)
                signupUsername?.error = getString(R.string.not_unique_username_message)
                signupUsername?.requestFocus()
                selectActiveView(signupUsername)
            }
        }, {
            // An error whose message is exactly this string is treated like a passed check, and
            // the chain goes on to the email check.
            if (it.message == "You just can't do that") {
                checkEmailUniqueness()
            } else {
                it.printStackTrace()
                alert(it.localizedMessage)
                showOrHideProgress(false)
            }
        }))
    }

    private fun checkEmailUniqueness() {
        // Same pattern for the email, except that a passing check starts signup directly.
        subscriptions.add(BackendManager.checkUnique(email = sEmail).subscribe({
            if(it?.success == true) {
                signup()
            } else {
                showOrHideProgress(false)
                signupEmail?.error = getString(R.string.not_unique_email_message)
                signupEmail?.requestFocus()
                selectActiveView(signupEmail)
            }
        }, {
            // The same error message is handled here as it is in the username check, and it leads
            // to signup.
            if (it.message == "You just can't do that") {
                signup()
            } else {
                it.printStackTrace()
                alert(it.localizedMessage)
                showOrHideProgress(false)
            }
        }))
    }

    /**
     * The email check picks the route. A free email opens the social signup screen with this
     * model, and a taken email logs in with Google. Progress is left on when moving to the social
     * signup screen.
     */
    private fun authGP(socialModel: SocialLoginModel) {
        showOrHideProgress(true)
        subscriptions.add(BackendManager.checkUnique(email = socialModel.email).subscribe({
            if (it.success == true) {
                (authActivity as BaseActivity).gotoFragment(SignupSocialFragment.newInstance(socialModel))
            } else {
                loginGP(socialModel)
            }
        }, {
            // Any error in the email check falls back to logging in with Google.
            loginGP(socialModel)
        }))
    }

    private fun loginGP(socialModel: SocialLoginModel) {
        showOrHideProgress(true)
        subscriptions.add(BackendManager.loginGP(socialModel).subscribe({
            onLoginSuccess(it)
        }, {
            showOrHideProgress(false)
            it.printStackTrace()
            alert(it.localizedMessage)
            // After a failed Google login the manager is also asked to log out.
            googleLoginManager?.performLogout()
        }))
    }

    /**
     * Saves the token, user and settings, using default settings when the user or its settings are
     * missing, then opens the main activity.
     */
    private fun onLoginSuccess(loginResponse: LoginResponse) {
        log("Login response received")
        Pref.remember = true
        Pref.token = loginResponse.token
        Pref.user = loginResponse.user
        Pref.userSettings = loginResponse.user?.settings ?: UserSettingsResponse()

        showOrHideProgress(false)
        // Pref is written before this check. If there is no user, progress is hidden and the
        // screen stays as it is.
        loginResponse.user ?: return
        resolveSignupSuccess(false)
    }

    private fun signup() {
        // sDate is non-null here because attemptSignup only reaches this after the birth date
        // check passes. For example, 3 March 2001 becomes "03/03/2001". Digits are always ASCII.
        val birthDay = SimpleDateFormat("MM/dd/yyyy", Locale.US).format(sDate)

        // After validation the text fields here are non-empty. The mail opt-in defaults to false
        // when the checkbox is missing.
        subscriptions.add(
                BackendManager.signup(
                        email = sEmail.toString(),
                        password = sPassword.toString(),
                        firstName = sFirstName.toString(),
                        lastName = sLastName.toString(),
                        username = sUserName.toString(),
                        gender = sGender.toString(),
                        dob = birthDay,
                        isMailChimpAccepted = sMailChimpAccepted ?: false
                ).subscribe({
                    // A response with no user counts as a failure, and its errorMessage is shown.
                    if (it.user == null) {
                        showOrHideProgress(false)
                        alert(it.errorMessage)
                    } else {
                        onSignupSuccess(it)
                    }
                }, {
                    it.printStackTrace()
                    alert(it.localizedMessage)
                    showOrHideProgress(false)
                })
        )
    }

    /**
     * The caller passes only responses that have a user. Unlike onLoginSuccess, this does not set
     * Pref.userSettings.
     */
    private fun onSignupSuccess(it: MessageResponse?) {
        Pref.token = it?.token
        Pref.user = it?.user
        Pref.remember = true

        it?.user ?: return
        resolveSignupSuccess(true)
    }

    /**
     * true comes from a new signup and shows the success screen. false comes from a Google login
     * and opens the main activity.
     */
    private fun resolveSignupSuccess(isForNewAccount: Boolean) {
        showOrHideProgress(false)

        if (isForNewAccount) {
            (authActivity as BaseActivity).gotoFragment(SignupSuccessFragment())
        } else {
            authActivity.openMainActivity()
        }
    }

}
