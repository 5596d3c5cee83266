/*
 * Gives Google Play Billing payment managers a shared base: subclasses supply the purchase
 * listener, and prepareProcessor lazily builds one BillingClient, connects it and emits it once
 * setup reports OK. The client is cached in a field, so later subscriptions reuse it and only
 * reconnect. prepare runs the work on the IO scheduler and delivers results on the Android main
 * thread.
 */
package com.ss.common.backend.payment

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.mcxiaoke.koi.log.logd
import com.ss.App
import com.ss.common.backend.api.GoogleBillingPaymentException
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

abstract class BaseGoogleBillingManager : BasePaymentManager() {

    /**
     * Handed to the builder only when the client is first built, so it must be ready before the
     * first subscription to prepareProcessor.
     */
    abstract val purchaseUpdatedListener: PurchasesUpdatedListener

    /**
     * Null until the first subscription builds the client.
     */
    private var billingClient: BillingClient? = null

    protected fun prepareProcessor(): Observable<BillingClient> {
        logd("GoogleBillingManager", "-- prepareProcessor")
        val context = App.context

        // Observable.create is lazy: nothing is built or connected until something subscribes, and
        // each subscription starts its own connection attempt.
        return Observable.create<BillingClient> { subscriber ->
            val billingClient = billingClient ?: BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(purchaseUpdatedListener)
                .build().also { this.billingClient = it }

            billingClient.startConnection(object : BillingClientStateListener {

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    logd("GoogleBillingManager", "onBillingSetupFinished ${billingResult.responseCode}")

                    // OK emits the connected client and completes; any other code fails the stream
                    // with the debug message.
                    if (billingResult.isOk()) {
                        subscriber.onNext(billingClient)
                        subscriber.onCompleted()
                    } else {
                        subscriber.onError(
                            GoogleBillingPaymentException(
                                billingResult.debugMessage
                            )
                        )
                    }
                }

                override fun onBillingServiceDisconnected() {
                    logd("GoogleBillingManager", "onBillingServiceDisconnected")
                    subscriber.onError(Exception("Billing Service is disconnected"))
                }
            })
        }.prepare()
    }

    /**
     * With a null receiver the safe call compares null with OK, giving false.
     */
    protected fun BillingResult?.isOk(): Boolean {
        return this?.responseCode == BillingClient.BillingResponseCode.OK
    }

    protected fun BillingResult?.isCanceled(): Boolean {
        return this?.responseCode == BillingClient.BillingResponseCode.USER_CANCELED
    }

    protected fun <T> Observable<T>.prepare(): Observable<T> {
        return this
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    override val processorName: String get() {
        return "google"
    }
}
