/*
 * Holds only a nullable success flag; it is not a unit response, so it cannot be a wrapper's
 * model.
 */
package com.ss.common.backend.api

data class CheckUniqueResponse(val success: Boolean?)
