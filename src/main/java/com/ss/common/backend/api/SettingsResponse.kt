/*
 * Holds seven nullable setting responses and converts them into an UploadSettingsResponse, passing
 * each field through toUploadSetting.
 */
package com.ss.common.backend.api

@Deprecated("Use UserSettingsResponse class instead")
data class SettingsResponse(
            val notifications: SettingResponse?,
            val profile_visibility: SettingResponse?,
            val featured_on: SettingResponse?,
            val family_filter: SettingResponse?,
            val duets: SettingResponse?,
            val fan: SettingResponse?,
            val new_entry: SettingResponse?) {

    /**
     * Arguments are positional and follow UploadSettingsResponse's order, not this class's field
     * order: profile_visibility is first and notifications is fourth. A null setting stays null.
     */
    fun toUploadSettings(): UploadSettingsResponse {
        return UploadSettingsResponse(
                profile_visibility?.let { it.toUploadSetting() },
                featured_on?.let { it.toUploadSetting() },
                family_filter?.let { it.toUploadSetting() },
                notifications?.let { it.toUploadSetting() },
                duets?.let { it.toUploadSetting() },
                fan?.let { it.toUploadSetting() },
                new_entry?.let { it.toUploadSetting() }
        )
    }
}
