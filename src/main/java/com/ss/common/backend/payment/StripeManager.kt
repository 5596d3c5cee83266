/*
 * Creates a Stripe card token using the publishable key from Credentials. It emits the token id as
 * a TokenModel and then completes. PayPal is not supported by this processor, so processPaypal
 * always fails with an error. Both Observables subscribe on the IO scheduler and deliver on the
 * main thread.
 */
package com.ss.common.backend.payment

import com.ss.App
import com.ss.common.Credentials
import com.stripe.android.Stripe
import com.stripe.android.TokenCallback
import com.stripe.android.model.Card
import com.stripe.android.model.Token
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class StripeManager : BasePaymentManager() {
    override fun processCard(card: CardModel): Observable<TokenModel> {
        // The Stripe card is built as soon as processCard is called, not when the Observable is
        // subscribed.
        val stripeCard = Card(card.number, card.expMonth, card.expYear, card.cvc)

        return Observable.create<TokenModel> {subscriber ->
            val stripe = Stripe(App.context, Credentials.stripePublishableKey)

            // createToken reports back through the callback. Exactly one branch runs: it either
            // emits the id and completes, or it emits the error.
            stripe.createToken(stripeCard, object : TokenCallback {
                override fun onError(error: Exception) {
                    subscriber.onError(error)
                }
                override fun onSuccess(stripeToken: Token) {
                    subscriber.onNext(TokenModel(stripeToken.id))
                    subscriber.onCompleted()
                }
            })
        }.subscribeOn(Schedulers.io())
         .observeOn(AndroidSchedulers.mainThread())
    }

    override fun processPaypal(amount: Double): Observable<TokenModel> {
        // Fails on subscription, so callers learn about the missing PayPal support through onError
        // rather than an exception thrown here.
        return Observable.create<TokenModel> { subscriber ->
            subscriber.onError(Exception("Stripe processor doesn't support PayPal"))
        }.subscribeOn(Schedulers.io())
         .observeOn(AndroidSchedulers.mainThread())
    }

    override val processorName: String
        get() = "stripe"
}
