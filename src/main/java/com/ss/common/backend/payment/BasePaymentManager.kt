/*
 * Base for payment processors; card and PayPal processing return null unless a subclass overrides
 * them.
 */
package com.ss.common.backend.payment

import rx.Observable

abstract class BasePaymentManager {

    abstract val processorName: String

    open fun processCard(card: CardModel): Observable<TokenModel>? = null

    open fun processPaypal(amount: Double): Observable<TokenModel>? = null
}
