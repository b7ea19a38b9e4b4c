/*
 * Reads and writes string and int values in one app-private SharedPreferences file; instances come
 * from newInstance because the constructor is private.
 */
package com.lormeren.analyticsbroker.utils

import android.content.Context
import android.content.SharedPreferences

class SharedPreferenceHandler private constructor(context: Context) {
    private val prefs: SharedPreferences = sharedPreferences(context)
    companion object {
        const val PREFS_FILENAME = "br.com.analyticsbroker.prefs"

        fun newInstance(context: Context) = SharedPreferenceHandler(context)
    }

    /**
     * Chooses the typed getter from the reified type. A Set default reads a string set, and any
     * other type returns defaultValue without reading. As a member extension, it is callable only
     * where a handler instance is in scope.
     */
    inline fun <reified T> SharedPreferences.get(key: String, defaultValue: T): T {
        return when (T::class) {
            Boolean::class -> getBoolean(key, defaultValue as Boolean) as T
            Float::class -> getFloat(key, defaultValue as Float)  as T
            Int::class -> getInt(key, defaultValue as Int) as T
            Long::class -> getLong(key, defaultValue as Long) as T
            String::class -> getString(key, defaultValue as String) as T
            else -> when (defaultValue) {
                is Set<*> -> getStringSet(key, defaultValue as Set<String>) as T
                else -> defaultValue
            }
        }
    }


    private fun sharedPreferences(context: Context): SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    fun saveStr(key:String,valor: String){
        val editor = prefs.edit()
        editor.putString(key, valor)
        // apply updates the in-memory values at once, writes to disk asynchronously and reports no
        // failure.
        editor.apply()
    }

    fun getStr(key:String):String{
        // A missing key comes back as "", the same as a stored empty string; getInt likewise
        // returns 0 for a missing key.
        return prefs.getString(key, "") ?: ""
    }

    fun saveInt(key: String, value: Int){
        val editor = prefs.edit()
        editor.putInt(key, value)
        editor.apply()
    }

    fun getInt(key: String):Int{
        return prefs.getInt(key, 0)
    }

}
