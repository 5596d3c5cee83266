/*
 * Single upload setting whose chosen value is held in sel.
 */
package com.ss.common.backend.api

data class UploadSettingResponse(var sel:String):_BaseUnitResponse
