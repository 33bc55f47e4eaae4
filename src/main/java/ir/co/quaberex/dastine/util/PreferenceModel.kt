package ir.co.quaberex.dastine.util

import android.content.Context
import android.content.SharedPreferences

import ir.co.quaberex.dastinemodule.App

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Base of preference holders: each delegated property reads and writes the key of its own name
 * in a preference file named after the holder class.
 */
open class PreferenceModel {
    private val prefs: SharedPreferences
        get() = App.instance.getSharedPreferences(javaClass.simpleName, Context.MODE_PRIVATE)

    fun booleanPref(def: Boolean): ReadWriteProperty<Any, Boolean> = object : ReadWriteProperty<Any, Boolean> {
        // The key is the property name, so renaming a property loses its stored value.
        override fun getValue(thisRef: Any, property: KProperty<*>) = prefs.getBoolean(property.name, def)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
            // apply writes to disk later; reads see the new value at once.
            prefs.edit().putBoolean(property.name, value).apply()
        }
    }

    fun stringPref(def: String): ReadWriteProperty<Any, String> = object : ReadWriteProperty<Any, String> {
        // A stored null falls back to def.
        override fun getValue(thisRef: Any, property: KProperty<*>) = prefs.getString(property.name, def) ?: def
        override fun setValue(thisRef: Any, property: KProperty<*>, value: String) {
            prefs.edit().putString(property.name, value).apply()
        }
    }
}
