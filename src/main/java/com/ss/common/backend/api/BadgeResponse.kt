/*
 * Holds one badge record; unlike the artist and announcement records, it is not Serializable.
 */
package com.ss.common.backend.api

data class BadgeResponse(val id: Int, val name: String?, val count: Int?, val photo: String?) :
        _BaseUnitResponse
