/*
 * Completes signup for a user arriving from a social login. The email comes prefilled from the
 * social model passed in the arguments, and the user picks a screen name and an optional password.
 * Control runs from attemptSignup through local validation to checkUserNameUniqueness, then
 * performSignup, loginFB or loginGP, and onLoginSuccess, and each backend step starts only after
 * the previous one succeeds. The view getters look up the current view on each access, so they
 * return null when no view exists. Progress is shown before the uniqueness check and hidden on
 * every failure path and in onLoginSuccess.
 */
package com.ss.scenes.auth

import android.os.Bundle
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
import com.ss.common.backend.api.SocialLoginModel
import com.ss.common.backend.api.SocialLoginType
import com.ss.common.backend.api.UserSettingsResponse
import com.ss.common.extensions.alert
import com.ss.common.extensions.appendLinkSpan
import com.ss.common.extensions.getStringFromApp
import com.ss.common.extensions.isPasswordValid
import com.ss.common.extensions.isUserNameValid
import com.ss.common.extensions.openLinkInBrowser
import com.ss.scenes.auth.view.AuthInputView
import com.ss.scenes.base.BaseAuthFragment
import com.ss.scenes.payment.dialog.PaymentDialogsManager

class SignupSocialFragment : BaseAuthFragment() {

    val toolbarBackButton: View? get() = view?.findViewById(R.id.toolbarBackButton)
    val signupEmail: AuthInputView? get() = view?.findViewById(R.id.signupEmail)
    val signupUsername: AuthInputView? get() = view?.findViewById(R.id.signupUsername)
    val signupPassword: AuthInputView? get() = view?.findViewById(R.id.signupPassword)
    val signupButton: View? get() = view?.findViewById(R.id.signupButton)
    val signupTermsView: TextView? get() = view?.findViewById(R.id.signupTermsView)
    val signupPrivacyPolicy: TextView? get() = view?.findViewById(R.id.signupPrivacyPolicy)
    val signupMailChimpCheckbox: CheckBox? get() = view?.findViewById(R.id.signupMailChimpCheckbox)

    /**
     * Holds only the username and password inputs that exist. It is assigned in initUI, so
     * selectActiveView must not run before initContents.
     */
    private lateinit var selectableItems: List<AuthInputView>

    /**
     * Read from the arguments on every access. newInstance stores it, and the cast throws if the
     * fragment was created without that argument.
     */
    private val socialModel: SocialLoginModel get() = arguments?.getSerializable(ARG_SOCIAL_MODEL) as SocialLoginModel

    override fun getLayoutRes() = R.layout.fragment_auth_signup_social

    override fun initContents() {
        initUI()
        initTermsAndConditions()
    }

    private fun initUI() {
        toolbarBackButton?.onClick { authActivity.onBackPressed() }
        // The email comes from the social provider, so it is shown but its input is disabled.
        signupEmail?.apply {
            text = socialModel.email
            isEnabledInput = false
        }
        signupUsername?.text = socialModel.screenName

        // listOfNotNull drops any input missing from the layout, so highlighting only touches
        // views that are present.
        selectableItems = listOfNotNull(signupUsername, signupPassword)
        selectableItems.forEach { item ->
            item.inputClickListener = View.OnClickListener {
                logd("AuthInputView", "On Click")
                selectActiveView(item)
            }
        }
        signupButton?.onClick { attemptSignup() }

        val builder = SpannableStringBuilder()
        // Tapping the privacy-policy text opens the policy page in a browser. Any exception from
        // opening it is printed and otherwise ignored.
        builder.appendLinkSpan(getStringFromApp(R.string.privacy_policy_link)) {
            try {
                openLinkInBrowser("https://www.karaoke-app.example/privacy", context)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        signupPrivacyPolicy?.apply {
            movementMethod = LinkMovementMethod.getInstance()
            setText(builder, TextView.BufferType.SPANNABLE)
        }
    }

    private fun initTermsAndConditions() {
        val builder = SpannableStringBuilder()
        builder.append("By clicking signup I acknowledge that I have read and understand ")
        builder.appendLinkSpan("Karaoke App's Terms of Use.") {
            // The terms link opens a dialog on this fragment's child fragment manager and passes
            // an empty callback.
            PaymentDialogsManager.showTermsDialog(childFragmentManager) {}
        }
        signupTermsView?.apply {
            movementMethod = LinkMovementMethod.getInstance()
            setText(builder, TextView.BufferType.SPANNABLE)
        }
    }

    // Marks only the given input as active; null deactivates all of them.
    private fun selectActiveView(activeView: AuthInputView? = null) {
        selectableItems.forEach { it.isInputActive = it === activeView }
    }

    private fun attemptSignup() {
        signupUsername?.error = null
        signupPassword?.error = null

        // The username is trimmed before it is checked, but the password is not.
        val username = signupUsername?.text?.trim()
        val password = signupPassword?.text

        // The first failing check wins. For example, an empty username stops here, so the password
        // is never checked. The password is optional: an empty one passes, and only a non-empty
        // one must satisfy isPasswordValid.
        val errorView = when {
            TextUtils.isEmpty(username) -> {
                signupUsername?.error = getString(R.string.error_field_required)
                signupUsername
            }
            !isUserNameValid(username) -> {
                signupUsername?.error = getString(R.string.error_invalid_username)
                alert(R.string.error_invalid_username_extended)
                signupUsername
            }
            !password.isNullOrEmpty() && !isPasswordValid(password) -> {
                signupPassword?.error = getString(R.string.error_invalid_password)
                signupPassword
            }
            else -> null
        }

        // On failure, the offending input gets focus and the highlight. On success, all highlights
        // are cleared and the server-side uniqueness check starts.
        if (errorView != null) {
            errorView.requestFocus()
            selectActiveView(errorView)
        } else {
            showOrHideProgress(true)
            selectActiveView()
            checkUserNameUniqueness()
        }
    }

    private fun checkUserNameUniqueness() {
        // Re-reads and trims the username from the view instead of receiving it from
        // attemptSignup.
        val username = signupUsername?.text?.trim()
        showOrHideProgress(true)
        val observable = BackendManager.checkUnique(screenName = username)
        // The subscription joins the shared subscriptions collection, the same one the login calls
        // use.
        subscriptions.add(
                observable.subscribe({ res ->
                    if (res?.success == true) {
                        performSignup()
                    } else {
                        showOrHideProgress(false)
                        signupUsername?.error = getString(R.string.not_unique_username_message)
                        signupUsername?.requestFocus()
                        selectActiveView(signupUsername)
                    }
                }, { error ->
                    showOrHideProgress(false)
                    error.printStackTrace()
                    alert(error.localizedMessage)
                }))
    }

    private fun performSignup() {
        val username = signupUsername?.text?.trim()
        val password = signupPassword?.text
        val mailChimp = signupMailChimpCheckbox?.isChecked
        // copy keeps the provider fields from the arguments, such as type, and replaces the name,
        // password and newsletter choice. An empty password is sent as null.
        val model = socialModel.copy(
                screenName = username,
                password = if (password.isNullOrEmpty()) null else password,
                isMailChimpAccepted = mailChimp)
        // The provider type carried in the social model selects the backend login call.
        when (model.type) {
            SocialLoginType.FACEBOOK -> loginFB(model)
            SocialLoginType.GOOGLE -> loginGP(model)
        }
    }

    /**
     * Progress is already on from checkUserNameUniqueness. This method only hides it on error; on
     * success, onLoginSuccess hides it.
     */
    private fun loginFB(socialModel: SocialLoginModel) {
        val observable = BackendManager.loginFB(socialModel)
        subscriptions.add(observable.subscribe({ res ->
            onLoginSuccess(res)
        }, { error ->
            showOrHideProgress(false)
            error.printStackTrace()
            alert(error.localizedMessage)
        }))
    }

    private fun loginGP(socialModel: SocialLoginModel) {
        // Turns progress on again, although checkUserNameUniqueness has already shown it.
        showOrHideProgress(true)
        val observable = BackendManager.loginGP(socialModel)
        subscriptions.add(observable.subscribe({ res ->
            onLoginSuccess(res)
        }, { error ->
            showOrHideProgress(false)
            error.printStackTrace()
            alert(error.localizedMessage)
        }))
    }

    /**
     * Token and user are stored even when they are null, and settings fall back to a new
     * UserSettingsResponse. If the response has no user, progress is hidden and the screen stays
     * without navigating.
     */
    private fun onLoginSuccess(res: LoginResponse?) {
        Pref.remember = true
        Pref.token = res?.token
        Pref.user = res?.user
        Pref.userSettings = res?.user?.settings ?: UserSettingsResponse()
        showOrHideProgress(false)
        res?.user ?: return
        (authActivity as BaseActivity).gotoFragment(SignupSuccessFragment())
    }

    companion object {
        private const val ARG_SOCIAL_MODEL = "arg_social_model"

        /**
         * Builds the fragment with the social model stored under ARG_SOCIAL_MODEL, which
         * socialModel reads later.
         */
        fun newInstance(socialModel: SocialLoginModel): SignupSocialFragment {
            val frag = SignupSocialFragment()
            val args = Bundle(1)
            args.putSerializable(ARG_SOCIAL_MODEL, socialModel)
            frag.arguments = args
            return frag
        }
    }

}
