/*
 * Callbacks for an account deletion finishing or failing with an active-subscription error.
 */
package com.ss.scenes.base

interface AccountDeletedListener {
    fun onAccountDeleted()
    fun onDeleteAccountActiveSubscriptionError()
}
