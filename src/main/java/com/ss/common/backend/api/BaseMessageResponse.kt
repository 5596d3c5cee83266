/*
 * Wraps a success flag, a message and an optional model whose type must implement
 * _BaseUnitResponse.
 */
package com.ss.common.backend.api

data class BaseMessageResponse<T : _BaseUnitResponse>(val success: Boolean?, val message: String?, val model: T?)
