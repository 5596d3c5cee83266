/*
 * Exception type whose nullable message is passed straight to Exception.
 */
package com.ss.common.backend.api

class ItemAlreadyOwnedException(message: String?) : Exception(message)
