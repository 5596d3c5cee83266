/*
 * Serializable lyrics part with a fixed type and mutable display settings.
 */
package com.ss.common.backend.api

import java.io.Serializable

/**
 * Because these properties are var, mutating them changes equals and hashCode results.
 */
data class LyricsPart(val type: String, var displayName: String, var visible: Boolean, var color: Int): _BaseUnitResponse, Serializable
