/*
 * Signs a user in with Google through Play services and reports the outcome through the stored
 * LoginCallback. init must run first, because it builds the sign-in client that asks for an ID
 * token, server auth code, email and profile. performLogin signs out, then opens the sign-in
 * screen. The hosting screen must pass its activity result to manageActivityResult, which turns
 * the account into a GoogleLoginData plus a SocialLoginModel.
 */
package com.ss.common.social

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.mcxiaoke.koi.log.logd
import com.mcxiaoke.koi.log.loge
import com.ss.App
import com.ss.common.Credentials
import com.ss.common.backend.api.SocialLoginModel
import com.ss.common.backend.api.SocialLoginType
import com.ss.common.social.model.GoogleLoginData

class GoogleLoginManager : BaseLoginManager<GoogleLoginData> {
    override var loginCallback: BaseLoginManager.LoginCallback<GoogleLoginData>? = null

    private var mGoogleSignInClient: GoogleSignInClient? = null

    /**
     * Calling init again replaces both the callback and the client, so the sign-in options are
     * rebuilt.
     */
    override fun init(loginCallback: BaseLoginManager.LoginCallback<GoogleLoginData>?) {
        this.loginCallback = loginCallback
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestServerAuthCode(Credentials.googleWebClientId)
            .requestIdToken(Credentials.googleWebClientId)
            .requestEmail()
            .requestProfile()
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(App.context, gso)
    }

    override fun performLogin(activity: FragmentActivity?) {
        // Signs out any current account first, then starts the sign-in flow
        performLogout {
            logd(LOG_TAG, "try to perform login")
            val signInIntent: Intent = mGoogleSignInClient!!.getSignInIntent()
            logd(LOG_TAG, "try to startActivityForResult")
            // The logout Boolean is ignored, so sign-in also starts after a failed or cancelled
            // logout; a null activity shows no screen and triggers no callback.
            activity?.startActivityForResult(signInIntent, RC_SIGN_IN)
        }
    }

    override fun manageActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        logd(LOG_TAG, "manageActivityResult")
        // Returns without calling the callback, so the caller hears nothing when Play services is
        // rejected.
        if (!isGoogleAvailable()) return
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when sign-in failed or was cancelled, which the
                // catch below reports as a failure.
                val account = task.getResult(ApiException::class.java)
                if (account == null) {
                    loginCallback?.onLoginResult(null, null, false, "Failed to login")
                } else {
                    val id = account.id
                    val firstName = account.givenName
                    val lastName = account.familyName
                    val authCode = account.serverAuthCode
                    // Positional arguments must match SocialLoginModel's constructor order, so
                    // reordering either side shifts values into the wrong fields.
                    val socialLoginModel = SocialLoginModel(
                        SocialLoginType.GOOGLE,
                        account.email,
                        account.displayName,
                        account.givenName,
                        account.familyName,
                        account.displayName,
                        null,
                        account.idToken,
                        account.serverAuthCode,
                        account.photoUrl?.path
                    )
                    logd(LOG_TAG, "login success id $id firstName $firstName")
                    loginCallback?.onLoginResult(GoogleLoginData(account), socialLoginModel, true)
                }
            } catch (e: ApiException) {
                loge(LOG_TAG, e.localizedMessage)
                // localizedMessage may be null, and then the callback gets no message.
                loginCallback?.onLoginResult(null, null, false, e.localizedMessage)
            }
        }
    }

    override fun performLogout(callback: ((Boolean) -> Unit)?) {
        logd(LOG_TAG, "try to perform logout")
        // Throws NullPointerException if init has not run, because the client is created there.
        mGoogleSignInClient!!.signOut()
            .addOnSuccessListener {
                logd(LOG_TAG, "logout success")
                callback?.invoke(true)
            }
            .addOnCompleteListener {
                logd(LOG_TAG, "logout completed")
            }
            .addOnFailureListener {
                logd(LOG_TAG, "logout failed")
                callback?.invoke(false)
            }
            .addOnCanceledListener {
                logd(LOG_TAG, "logout canceled")
                callback?.invoke(false)
            }
    }

    companion object {
        /**
         * Passed to startActivityForResult and matched in manageActivityResult; results with any
         * other code are ignored.
         */
        private const val RC_SIGN_IN = 193
        internal const val LOG_TAG = "GoogleLoginManager"

        fun isGoogleAvailable(): Boolean {
            // Accepts only the two Play services status codes listed; any other status makes
            // manageActivityResult return early.
            return listOf(0, 2).contains(
                GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(App.context)
            )
        }
    }
}
