package com.ss.common.backend.api

/**
 * One entry of countries.json: the name shown in the country picker and the code stored on the
 * profile.
 */
data class CountryResponse(
    val name: String,
    val code: String
)
