/*
 * Serializable pair of a nullable uri string and a local flag.
 */
package com.ss.common.backend.api

import java.io.Serializable

data class LocalImageItem(val uri: String?, val isLocal: Boolean): Serializable
