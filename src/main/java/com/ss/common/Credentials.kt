package com.ss.common

/**
 * Keys of the outside services. These are not real keys: they only have the form each library
 * accepts, so the code runs; the services themselves are not reached with them.
 */
object Credentials {
    const val googleWebClientId = "000000000000-placeholder.apps.googleusercontent.com"
    const val pusherKey = "placeholder-key"
    const val pusherCluster = "mt1"
    const val stripePublishableKey = "pk_test_placeholder"
}
