/*
 * Exception for billing payment failures that carries a message but no cause.
 */
package com.ss.common.backend.api

class GoogleBillingPaymentException(message: String) : Exception(message)
