/*
 * Pairs a reassignable sel string with the list of option entries for one setting.
 */
package com.ss.common.backend.api

data class SettingResponse(var sel: String, val options: List<SettingOptionResponse>) : _BaseUnitResponse
