/*
 * One selectable setting choice: value, human-readable description and whether it is selected.
 */
package com.ss.common.backend.api

data class SettingOptionResponse(val value: String, val description: String, val selected: Boolean) : _BaseUnitResponse
