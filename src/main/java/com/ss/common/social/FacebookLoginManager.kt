/*
 * Wraps the Facebook SDK login flow for BaseLoginManager callers. init must run first, because it
 * creates the CallbackManager and registers the result callback that manageActivityResult later
 * feeds, so calling manageActivityResult before init throws. performLogin logs out any current
 * session and then starts a read-permission login. On success, a Graph "me" request is made, and
 * its JSON is parsed into FacebookLoginData and mapped to a SocialLoginModel for the callback.
 * Cancel, error and an empty Graph response each report failure with null data.
 */
package com.ss.common.social

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Base64
import androidx.fragment.app.FragmentActivity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.gson.Gson
import com.mcxiaoke.koi.log.logd
import com.mcxiaoke.koi.log.logi
import com.ss.App
import com.ss.common.backend.api.SocialLoginModel
import com.ss.common.backend.api.SocialLoginType
import com.ss.common.social.model.FacebookLoginData
import java.security.MessageDigest

class FacebookLoginManager : BaseLoginManager<FacebookLoginData> {
    companion object {
        private val LOG_TAG = FacebookLoginManager::class.java.simpleName

        /**
         * Logs the app signature twice, once through the SDK and once as a Base64 SHA digest of
         * each package signature; any exception is only logged.
         */
        fun getHashKey() {
            FacebookSdk.sdkInitialize(App.context.applicationContext)
            logd(LOG_TAG, "key:" + FacebookSdk.getApplicationSignature(App.context))

            try
            {
                val info = App.context.packageManager
                    .getPackageInfo(App.context.packageName, PackageManager.GET_SIGNATURES)
                for (signature in info.signatures) {
                    val md = MessageDigest.getInstance("SHA")
                    md.update(signature.toByteArray())
                    val st = String(Base64.encode(md.digest(), Base64.DEFAULT))
                    logi(LOG_TAG, "key:$st=")
                }
            }
            catch (e: Exception) {
                logd(LOG_TAG, "error:", e)
            }
        }
    }

    /**
     * Set by init; the Graph request callback reads it, while cancel and error use the init
     * argument directly.
     */
    override var loginCallback: BaseLoginManager.LoginCallback<FacebookLoginData>? = null

    private var callbackManager: CallbackManager? = null

    override fun init(callback: BaseLoginManager.LoginCallback<FacebookLoginData>?) {
        loginCallback = callback

        callbackManager = CallbackManager.Factory.create()

        // The !! holds because the manager was created on the line above.
        LoginManager.getInstance().registerCallback(callbackManager!!, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                logd(LOG_TAG, "login success")
                onFacebookLogin(loginResult)
            }

            override fun onCancel() {
                logd(LOG_TAG, "login cancel")
                callback?.onLoginResult(null, null, false)
            }

            override fun onError(exception: FacebookException) {
                logd(LOG_TAG, "login error ${exception.localizedMessage}")
                callback?.onLoginResult(null, null, false, exception.localizedMessage)
            }
        })
    }

    override fun performLogin(activity: FragmentActivity?) {
        // Logout runs first and invokes its callback synchronously, so each login starts without a
        // cached token; a null activity does nothing.
        performLogout {
            logd(LOG_TAG, "try to perform login")
            val PERMS = listOf("email", "public_profile")
            activity?.let { LoginManager.getInstance().logInWithReadPermissions(it, PERMS) }
        }
    }

    override fun manageActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        logd(LOG_TAG, "manageActivityResult")
        // Throws if init has not run, since callbackManager is still null.
        callbackManager!!.onActivityResult(requestCode, resultCode, data)
    }

    override fun performLogout(callback: ((isSuccess: Boolean) -> Unit)?) {
        logd(LOG_TAG, "try to perform logout")
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut()
        }

        // Reports success whether or not a token existed.
        callback?.invoke(true)
    }

    private fun onFacebookLogin(loginResult: LoginResult) {
        logd(LOG_TAG, "onFacebookLogin user id ${loginResult.accessToken.userId}")

        val request = GraphRequest.newMeRequest(
            loginResult.accessToken
        ) { jsonObject, response ->

            if (jsonObject == null) {
                // A null JSON object reports failure without an error message.
                loginCallback?.onLoginResult(null, null, false)
            } else {

                val data = Gson().fromJson(jsonObject.toString(), FacebookLoginData::class.java)
                // The token is not in the Graph JSON, so it is attached after parsing.
                data.accessToken = loginResult.accessToken

                var loginUserData = SocialLoginModel(
                    SocialLoginType.FACEBOOK,
                    data.email,
                    data.name,
                    screenName = data.getScreenName(),
                    token = data.accessToken?.token,
                    photoUrl = data.picture?.data?.url
                )
                loginCallback?.onLoginResult(data, loginUserData, true)
            }
        }

        val parameters = Bundle()
        // Requested fields match the SerializedName keys in FacebookLoginData;
        // picture.type(normal) returns the nested picture.data.url object.
        parameters.putString("fields", "id,name,first_name,last_name,email,link,picture.type(normal)")
        request.parameters = parameters
        request.executeAsync()
    }
}
