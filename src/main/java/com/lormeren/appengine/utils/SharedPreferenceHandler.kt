/*
 * Wraps one private SharedPreferences file with string and int save and get helpers. The file is
 * opened once, at construction, from the AppEngine application. Writes use apply, so they return
 * before the data is written to disk.
 */
package com.lormeren.appengine.utils

import android.content.Context
import android.content.SharedPreferences

import com.lormeren.appengine.AppEngine

class SharedPreferenceHandler {
    companion object {
        const val PREFS_FILENAME = "com.lormeren.appengine.pref"

        fun newInstance() = SharedPreferenceHandler()
    }

    private val prefs: SharedPreferences

    /**
     * AppEngine.instance() must already hold an application before this handler is built.
     */
    init {
        val application = AppEngine.instance().application
        prefs = sharedPreferences(application)
    }

    private fun sharedPreferences(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    fun saveStr(key: String, valor: String) {
        val editor = prefs.edit()
        editor.putString(key, valor)
        editor.apply()
    }

    /**
     * A missing key and a stored null both come back as an empty string.
     */
    fun getStr(key: String): String = prefs.getString(key, "") ?: ""

    fun saveInt(key: String, value: Int) {
        val editor = prefs.edit()
        editor.putInt(key, value)
        editor.apply()
    }

    /**
     * A missing key reads as 0, the same as a stored zero.
     */
    fun getInt(key: String): Int = prefs.getInt(key, 0)


    /**
     * Chooses the typed getter from the reified T, so defaultValue must be of T's class or the
     * cast fails. Other types return defaultValue, unless it is a Set, which is read as a string
     * set.
     */
    inline operator fun <reified T : Any> SharedPreferences.get(key: String, defaultValue: T): T {
        return when (T::class) {
            Boolean::class -> getBoolean(key, defaultValue as Boolean) as T
            Float::class -> getFloat(key, defaultValue as Float) as T
            Int::class -> getInt(key, defaultValue as Int) as T
            Long::class -> getLong(key, defaultValue as Long) as T
            String::class -> getString(key, defaultValue as String) as T
            else -> if (defaultValue is Set<*>) getStringSet(key, defaultValue as Set<String>) as T else defaultValue
        }
    }
}
