/*
 * On each value, runs the given logout action first and then emits null to the wrapped subscriber.
 */
package com.ss.common.backend

import rx.Subscriber

private class PerformLogoutOnNext(private val logoutAction: () -> Unit, private val subscriber: Subscriber<in Unit>) : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        logoutAction.invoke()
        subscriber.onNext(null)
    }
}
