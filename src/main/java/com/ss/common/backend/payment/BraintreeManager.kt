/*
 * Turns card details or a PayPal billing agreement into a Braintree payment nonce wrapped in a
 * TokenModel. Both flows first fetch a client token for the "braintree" processor from
 * BackendManager. That token goes to prepareProcessor, which builds a BraintreeFragment on the
 * current activity and routes its nonce, cancel and error callbacks into the Observable's
 * subscriber. Work is subscribed on the IO scheduler and delivered on the main thread. A
 * subscriber sees a nonce, a TokenModel with a null nonce on cancel, or an error.
 */
package com.ss.common.backend.payment

import androidx.appcompat.app.AppCompatActivity
import com.braintreepayments.api.BraintreeFragment
import com.braintreepayments.api.Card
import com.braintreepayments.api.PayPal
import com.braintreepayments.api.interfaces.BraintreeCancelListener
import com.braintreepayments.api.interfaces.BraintreeErrorListener
import com.braintreepayments.api.interfaces.ConfigurationListener
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener
import com.braintreepayments.api.models.CardBuilder
import com.braintreepayments.api.models.PayPalRequest
import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.common.backend.BackendManager
import com.ss.common.backend.api.ProcessorTokenResponse
import com.ss.common.backend.getProcessorToken
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class BraintreeManager : BasePaymentManager() {

    /**
     * The expiration date is sent as month/year: expMonth 7 and expYear 30 become "7/30".
     * Card.tokenize only starts the request, and the nonce arrives later through the listeners set
     * up in prepareProcessor.
     */
    override fun processCard(card: CardModel): Observable<TokenModel> {
        return Observable.create<TokenModel> { subscriber ->
            BackendManager.getProcessorToken(processorName)
                    .subscribe({
                        logd("PaymentsManager", "processCard token acquired")
                        Card.tokenize(prepareProcessor(subscriber, it), CardBuilder()
                                .cardNumber(card.number)
                                .cvv(card.cvc)
                                .expirationDate("${card.expMonth}/${card.expYear}"))
                    }, {
                        // If the backend token fetch fails, the stream ends with that error before
                        // any fragment is created.
                        subscriber.onError(it)
                    })
        }.subscribeOn(Schedulers.io())
         .observeOn(AndroidSchedulers.mainThread())
    }

    override fun processPaypal(amount: Double): Observable<TokenModel> {
        logd("PaymentsManager", "processPaypal init")
        return Observable.create<TokenModel> { subscriber ->
            BackendManager.getProcessorToken(processorName)
                    .subscribe({
                        logd("PaymentsManager", "processPaypal token acquired" )
                        // The currency is fixed to USD and the intent to "authorize". The result
                        // comes back through the fragment listeners, not from this call.
                        PayPal.requestBillingAgreement(prepareProcessor(subscriber, it),
                                PayPalRequest()
                                        .currencyCode("USD")
                                        .intent("authorize"))
                    }, {
                        subscriber.onError(it)
                    })
        }.subscribeOn(Schedulers.io())
         .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The fragment is bound to App.activity, which must be an AppCompatActivity or the cast
     * throws. Every listener it registers writes straight into the caller's subscriber, so that
     * subscriber holds all outcomes of the payment flow.
     */
    private fun prepareProcessor(subscriber: Subscriber<in TokenModel>, token: ProcessorTokenResponse): BraintreeFragment {
        val braintreeFragment = BraintreeFragment.newInstance(App.activity as AppCompatActivity, token.token)

        logd("PaymentsManager", "braintreeFragment Init")

        braintreeFragment.addListener(PaymentMethodNonceCreatedListener {
            logd("PaymentsManager", "braintreeFragment onPaymentMethodNonceCreated ${it.description}")
            // Emits the nonce as the result. No completion signal is sent here.
            subscriber.onNext(TokenModel(it.nonce))
        })

        braintreeFragment.addListener(ConfigurationListener {
            logd("PaymentsManager", "braintreeFragment onConfigurationFetched" )
        })

        braintreeFragment.addListener(BraintreeCancelListener {
            logd("PaymentsManager", "braintreeFragment onCancel" )
            // Cancellation arrives as a value rather than an error: a TokenModel whose nonce is
            // null. Subscribers must therefore check the nonce for null.
            subscriber.onNext(TokenModel(null))
        })

        braintreeFragment.addListener(BraintreeErrorListener {
            logd("PaymentsManager", "braintreeFragment onError " + it.localizedMessage)
            // Braintree errors end the stream via onError, including failures after the fragment
            // is set up.
            subscriber.onError(it)
        })

        return braintreeFragment
    }

    /**
     * This name is sent to the backend when requesting the processor token.
     */
    override val processorName: String
        get() = "braintree"
}
