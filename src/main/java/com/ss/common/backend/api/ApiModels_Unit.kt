/*
 * Maps a possibly null setting response to an upload setting.
 */
package com.ss.common.backend.api

/**
 * Returns null for a null receiver; otherwise copies only sel.
 */
fun SettingResponse?.toUploadSetting() = this?.let { UploadSettingResponse(it.sel) }
