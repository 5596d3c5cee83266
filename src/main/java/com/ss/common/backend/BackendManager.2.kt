package com.ss.common.backend

import com.mcxiaoke.koi.log.logd
import com.pawegio.kandroid.runOnUiThread
import com.ss.App
import com.ss.activities.base.BaseActivity
import com.ss.common.Constants
import com.ss.common.Pref
import com.ss.common.backend.api.CheckUniqueResponse
import com.ss.common.backend.api.ItemsListResponse
import com.ss.common.backend.api.LoginResponse
import com.ss.common.backend.api.MessageResponse
import com.ss.common.backend.api.SocialLoginModel
import com.ss.common.backend.api.SongResponse
import com.ss.common.backend.api.VersionCheckResponse
import okhttp3.ResponseBody
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

// Backend calls; each one runs on the IO scheduler and is observed on the main thread.
object BackendManager {

    fun launchMaintenanceScreen() {
        // App.weakActivity may be null, and then no maintenance screen is shown.
        val weakActivity: BaseActivity? = App.weakActivity
        if (weakActivity != null) {
            // This is posted to the UI thread because the method can be called from a background
            // thread.
            runOnUiThread(LaunchMaintenanceScreen(weakActivity))
        }
    }

    fun check(): Observable<String> {
        val call = api.check()
        return Observable.create(BaseCallOnSubscribe(call, "check"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun checkAppVersion(version: String): Observable<VersionCheckResponse> {
        val call = api.checkAppVersion(version)
        return Observable.create(BaseCallOnSubscribe(call, "checkAppVersion"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun login(email: String, password: String): Observable<LoginResponse> {
        // The login request waits for the FCM token, which LoginFunction receives through flatMap.
        return refreshToken().flatMap(LoginFunction(email, password))




    }

    private fun refreshToken(): Observable<String> {
        // The FCM token is only generated when none is stored yet.
        logd("LoginWithToken", "try to login fcmToken ${if (Pref.fcmToken == null) "missing" else "present"}")
        // The token is read once, when refreshToken() is called, so a token stored between that
        // call and subscription is not seen here.
        val fcmToken = Pref.fcmToken

        return Observable.create<String> { subscriber ->
            if (fcmToken == null) {
                // Only this branch waits on Firebase; RefreshTokenFunction is handed the
                // subscriber, so whatever this stream emits next comes from it.
                FirebaseManager.refreshFcmToken()
                        .subscribe(RefreshTokenFunction(subscriber))
            } else {
                logd("LoginWithToken", "login with old token")
                // A stored token is emitted straight away and no new one is requested.
                subscriber.onNext(fcmToken)
            }
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())



    }

    /**
     * This overload takes the device token as given and does no FCM token lookup.
     */
    internal fun login(email: String, password: String, deviceToken: String): Observable<LoginResponse> {
        val call = api.login(email, password, deviceToken)
        return Observable.create(BaseCallOnSubscribe(call, "login"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun logout(deviceId: String?): Observable<MessageResponse> {
        val call = api.logout(deviceId)
        return Observable.create(BaseCallOnSubscribe(call, "logout"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun deleteAccount(): Observable<MessageResponse> {
        val call = api.deleteAccount()
        return Observable.create(BaseCallOnSubscribe(call, "deleteAccount"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(DeleteAccountMapper())
    }

    fun updateToken(newToken: String): Observable<MessageResponse> {
        val call = api.updateToken(newToken)
        return Observable.create(BaseCallOnSubscribe(call, "updateToken"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun loginFB(socialLoginModel: SocialLoginModel): Observable<LoginResponse> {
        // Facebook login also gets the FCM token first and passes it on as the device id.
        return refreshToken().flatMap(LoginFBFunction(socialLoginModel))
    }

    internal fun loginFB(socialLoginModel: SocialLoginModel, deviceId: String): Observable<LoginResponse> {
        // On a nullable field, toString() yields the text "null" instead of failing, so a missing
        // email, name, screen name or token is sent as that literal string.
        val call = api.loginFB(socialLoginModel.email.toString(), socialLoginModel.name.toString(), socialLoginModel.screenName.toString(), socialLoginModel.password, socialLoginModel.token.toString(), deviceId, socialLoginModel.isMailChimpAccepted)
        return Observable.create(BaseCallOnSubscribe(call, "loginFB"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun logoutFB(): Observable<MessageResponse> {
        val call = api.logoutFB()
        return Observable.create(BaseCallOnSubscribe(call, "logoutFB"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun loginGP(socialLoginModel: SocialLoginModel): Observable<LoginResponse> {
        // Google login also gets the FCM token first and passes it on as the device id.
        return refreshToken().flatMap(LoginGPFunction(socialLoginModel))
    }

    internal fun loginGP(socialLoginModel: SocialLoginModel, deviceId: String): Observable<LoginResponse> {
        // Same rule as loginFB: null email, name, screen name, token, auth code or photo URL each
        // go out as the text "null".
        val call = api.loginGP(socialLoginModel.email.toString(), socialLoginModel.name.toString(), socialLoginModel.screenName.toString(), socialLoginModel.password, socialLoginModel.token.toString(), socialLoginModel.authCode.toString(), socialLoginModel.photoUrl.toString(), deviceId, socialLoginModel.isMailChimpAccepted)
        return Observable.create(BaseCallOnSubscribe(call, "loginGP"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun logoutGP(): Observable<MessageResponse> {
        val call = api.logoutGP()
        return Observable.create(BaseCallOnSubscribe(call, "logoutGP"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }


    fun getAppToken(): Observable<ResponseBody> {
        // The login, password and URL all come from Constants, so no user input goes into this
        // request.
        val call = api.getAppToken(Constants.TOKEN_LOGIN, Constants.TOKEN_PASS, Constants.LOGIN_FOR_TOKEN_URL)
        return Observable.create(BaseCallOnSubscribe(call, "getAppToken"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun requestPasswordReset(email: String): Observable<MessageResponse> {
        val call = api.requestPasswordReset(email)
        return Observable.create(BaseCallOnSubscribe(call, "requestPasswordReset"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Either argument may be left null, so one call can check the email, the screen name or both.
     */
    fun checkUnique(email: String? = null, screenName: String? = null): Observable<CheckUniqueResponse> {
        val call = api.checkUnique(email, screenName)
        return Observable.create(BaseCallOnSubscribe(call, "checkUnique"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun signup(email: String, password: String, firstName: String, lastName: String, username: String, gender: String, dob: String, isMailChimpAccepted: Boolean): Observable<MessageResponse> {
        // Signup also gets the FCM token before SignupFunction runs.
        return refreshToken()
                .flatMap(SignupFunction(email, password, firstName, lastName, username, gender, dob, isMailChimpAccepted))
    }

    /**
     * With no pageSize given, a page holds Constants.PER_PAGE items.
     */
    fun getSongs(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null): Observable<ItemsListResponse<SongResponse>> {
        val call = api.getSongs(page, pageSize, sorters, query)
        return Observable.create(BaseCallOnSubscribe(call, "getSongs"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getFeaturedSongs(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null): Observable<ItemsListResponse<SongResponse>> {
        val call = api.getFeaturedSongs(page, pageSize, sorters, query)
        return Observable.create(BaseCallOnSubscribe(call, "getFeaturedSongs"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getTrendingSongs(page: Int, pageSize: Int = Constants.PER_PAGE, sorters: String? = null, query: String? = null): Observable<ItemsListResponse<SongResponse>> {
        val call = api.getTrendingSongs(page, pageSize, sorters, query)
        return Observable.create(BaseCallOnSubscribe(call, "getTrendingSongs"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

}
