/*
 * Contract for responses that expose a single error message string.
 */
package com.ss.common.backend.api

interface IErrorResponse {
    val errorMessage: String
}
