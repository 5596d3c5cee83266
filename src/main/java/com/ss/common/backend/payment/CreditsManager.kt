/*
 * Credits processor named "credits"; both card and PayPal processing throw at call time instead of
 * returning an Observable.
 */
package com.ss.common.backend.payment

import rx.Observable

class CreditsManager : BasePaymentManager() {

    override val processorName: String get() {
        return "credits"
    }

    override fun processCard(card: CardModel): Observable<TokenModel> {
        throw Exception("You can't process card with this payment method")
    }

    override fun processPaypal(amount: Double): Observable<TokenModel> {
        throw Exception("You can't process paypal with this payment method")
    }
}
