/*
 * Adapts a token callback into an RxJava subscriber by forwarding each token, including null, to
 * onNext.
 */
package com.ss.common.backend

import com.mcxiaoke.koi.log.logd
import rx.Subscriber

internal class RefreshTokenCallback(private val subscriber: Subscriber<in String>) : (String?) -> Unit {

    override fun invoke(token: String?) {
        logd("LoginWithToken", "login with new token $token")
        subscriber.onNext(token)
    }

}
