/*
 * Stores and reads typed values in SharedPreferences by branching on the Kotlin class's simple
 * name. String, Int, Long, Float and Boolean use the native preference calls, and any other type
 * is written as JSON with toJson and read back with fromJson using the given reflect Type. The
 * key-only reader supplies a per-type default, then delegates to the full reader.
 */
package com.marcinmoskala.kotlinpreferences.bindings

import android.content.SharedPreferences
import java.lang.reflect.Type
import kotlin.reflect.KClass

internal fun SharedPreferences.Editor.putValue(clazz: KClass<*>, value: Any, key: String) {
    when (clazz.simpleName) {
        "String" -> putString(key, value as String)
        "Int" -> putInt(key, value as Int)
        "Long" -> putLong(key, value as Long)
        "Float" -> putFloat(key, value as Float)
        "Boolean" -> putBoolean(key, value as Boolean)
        else -> putString(key, value.toJson())
    }
}

/**
 * The Int, Long, Float and Boolean branches cast default with a plain as, so they need a non-null
 * default of the matching type.
 */
internal fun <T : Any> SharedPreferences.getFromPreference(clazz: KClass<T>, type: Type, default: T?, key: String): T = when (clazz.simpleName) {
    "String" -> getString(key, default as? String) as T
    "Int" -> getInt(key, default as Int) as T
    "Long" -> getLong(key, default as Long) as T
    "Float" -> getFloat(key, default as Float) as T
    "Boolean" -> getBoolean(key, default as Boolean) as T
    else -> getString(key, default.toJson()).fromJson(type)
}

/**
 * Numbers default to -1, Boolean to false, and String or JSON types to null.
 */
private fun <T : Any> getDefault(clazz: KClass<T>): T? = when (clazz.simpleName) {
    "Int" -> -1
    "Long" -> -1L
    "Float" -> -1F
    "Boolean" -> false
    else -> null
} as? T

internal fun <T : Any> SharedPreferences.getFromPreference(clazz: KClass<T>, type: Type, key: String) = getFromPreference(clazz, type, getDefault(clazz), key)
