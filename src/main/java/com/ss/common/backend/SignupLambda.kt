/*
 * Builds the signup request as a function of an optional token. Each invocation wraps a fresh
 * BackendManager.api.register call in a SignupInvokeCall, so every returned Observable gets its
 * own single-use Retrofit Call.
 */
package com.ss.common.backend

import com.ss.common.backend.api.MessageResponse
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

internal class SignupLambda(
    private val email: String,
    private val password: String,
    private val firstName: String,
    private val lastName: String,
    private val username: String,
    private val gender: String,
    private val dob: String,
    private val isMailChimpAccepted: Boolean
) : (String?) -> Observable<out MessageResponse> {

    override fun invoke(token: String?): Observable<out MessageResponse> {
        // The token, which may be null, is the final register argument. The blocking execute runs
        // on the IO scheduler, and results and errors arrive on the Android main thread.
        return Observable.create(SignupInvokeCall<MessageResponse>(
            BackendManager.api.register(
                email,
                password,
                firstName,
                lastName,
                password,
                username,
                gender,
                dob,
                isMailChimpAccepted,
                token
            ),
            "signup"
        )
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}
