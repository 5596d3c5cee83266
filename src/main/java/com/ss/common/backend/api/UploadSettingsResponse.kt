/*
 * Groups the named upload settings; each may be null when the response omits it.
 */
package com.ss.common.backend.api

data class UploadSettingsResponse(
    val profile_visibility: UploadSettingResponse?,
    val featured_on: UploadSettingResponse?,
    val family_filter: UploadSettingResponse?,
    val notifications: UploadSettingResponse?,
    val duets: UploadSettingResponse?,
    val fan: UploadSettingResponse?,
    val new_entry: UploadSettingResponse?
)
