// Stand-in for com.marcinmoskala:KotlinPreferences (bindings toJson/fromJson): JSON through the Gson given to
// PreferenceHolder.setPreferencesGson; called by the project's PutValueExt.kt.
package com.marcinmoskala.kotlinpreferences.bindings

import com.marcinmoskala.kotlinpreferences.PreferenceHolder
import java.lang.reflect.Type

internal fun Any?.toJson(): String = PreferenceHolder.gson.toJson(this)

internal fun <T> String?.fromJson(type: Type): T = PreferenceHolder.gson.fromJson(this, type)
