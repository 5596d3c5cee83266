// Stand-in for com.marcinmoskala:KotlinPreferences (PreferenceHolder): properties kept in SharedPreferences,
// stored through the project's own bindings/PutValueExt.kt; only what the app calls.
package com.marcinmoskala.kotlinpreferences

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.marcinmoskala.kotlinpreferences.bindings.getFromPreference
import com.marcinmoskala.kotlinpreferences.bindings.putValue
import java.lang.reflect.Type
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.typeOf

abstract class PreferenceHolder {

    /** A property stored under its own name; [default] while nothing is stored. */
    protected inline fun <reified T : Any> bindToPreferenceField(default: T): ReadWriteProperty<PreferenceHolder, T> =
        PreferenceField(T::class, object : TypeToken<T>() {}.type, default)

    /** A nullable property stored under its own name; null while nothing is stored, and null removes it. */
    protected inline fun <reified T> bindToPreferenceFieldNullable(): ReadWriteProperty<PreferenceHolder, T?> =
        PreferenceField(typeOf<T>().classifier as KClass<*>, object : TypeToken<T>() {}.type, null)

    companion object {
        internal var preferences: SharedPreferences? = null
        internal var gson: Gson = Gson()
        /** Counts setContext calls: values read under an earlier context are read again. */
        internal var generation = 0

        fun setContext(context: Context) {
            generation++
            preferences = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        }

        fun setPreferencesGson(gson: Gson) {
            this.gson = gson
        }
    }
}

/** Reads once per setContext from the preferences, then serves the value it holds; every write goes to the preferences. */
@PublishedApi
@Suppress("UNCHECKED_CAST")
internal class PreferenceField<V>(clazz: KClass<*>, private val type: Type, private val default: V) :
    ReadWriteProperty<PreferenceHolder, V> {
    private val clazz = clazz as KClass<Any>
    private var loadedGeneration = -1
    private var value: V = default

    private fun prefs() = checkNotNull(PreferenceHolder.preferences) { "PreferenceHolder.setContext was not called" }

    override fun getValue(thisRef: PreferenceHolder, property: KProperty<*>): V {
        if (loadedGeneration != PreferenceHolder.generation) {
            val prefs = prefs()
            value = if (prefs.contains(property.name)) prefs.getFromPreference(clazz, type, default, property.name) as V else default
            loadedGeneration = PreferenceHolder.generation
        }
        return value
    }

    override fun setValue(thisRef: PreferenceHolder, property: KProperty<*>, value: V) {
        val editor = prefs().edit()
        if (value == null) editor.remove(property.name) else editor.putValue(clazz, value, property.name)
        editor.apply()
        this.value = value
        loadedGeneration = PreferenceHolder.generation
    }
}
