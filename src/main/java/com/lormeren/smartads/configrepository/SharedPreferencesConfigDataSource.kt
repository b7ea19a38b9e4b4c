/*
 * Reads a cached ConfigData JSON string from the default SharedPreferences and writes it back
 * under one fixed key. saveConfigData serializes with Gzon.toJson and stores the string, and a
 * later loadConfiguration reads that same key and parses it again. Unlike the remote source,
 * loading runs synchronously on the caller's thread and calls exactly one of the two callbacks.
 */
package com.lormeren.smartads.configrepository

import android.content.Context
import android.preference.PreferenceManager
import com.lormeren.appengine.log.Logger
import com.lormeren.smartads.common.replaceSinglePercent
import com.lormeren.smartads.configrepository.jsonModel.ConfigData
import org.json.JSONException
import org.json.JSONObject
import java.net.URLDecoder

internal class SharedPreferencesConfigDataSource(val context: Context) :
    ConfigDataSource {
    private val logger: Logger = Logger.getLogger("SmartAds", javaClass.simpleName)
    private val SAVED_JSON_STRING_KEY = "ARSavedJsonStringKey-70020003"

    override fun loadConfiguration(onSuccess: (ConfigData) -> Unit, onFailure: () -> Unit) {
        logger.verbose("[CONFIG] Loading cached configuration.")

        val jsonString = getJsonStringFromSharedPreferences()
        if (jsonString != null) {
            logger.verbose("[CONFIG] Cached configuration found.")
            // The log line parses the cached string as a JSONObject and pretty-prints it with an
            // indent of 3; this is separate from the model parse below.
            logger.verbose(URLDecoder.decode(JSONObject(jsonString.replaceSinglePercent()).toString(3), "UTF-8"))
            val data = tryToConvertJsonStringToAdDataConfigModel(jsonString)
            data?.let {
                onSuccess(data)
            } ?: onFailure()
        } else {
            logger.error("[CONFIG] Cached configuration wasn't found.")
            onFailure()
        }

    }

    /**
     * Any parse exception becomes null, and loadConfiguration reports that null as onFailure.
     */
    private fun tryToConvertJsonStringToAdDataConfigModel(jsonString: String): ConfigData? {
        println(jsonString)
        try {
            return Gzon.fromJson<ConfigData>(jsonString, ConfigData::class.java)
        } catch (e: JSONException) {
            logger.error("[CONFIG] Error while trying to load sharedPreferences configuration: ${e.message}")
            return null
        } catch (e: Exception) {
            logger.error("[CONFIG] Unknown error while trying to load sharedPreferences configuration: ${e.message}")
            return null
        }

    }

    private fun getJsonStringFromSharedPreferences(): String? {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The "" default makes a missing key and a stored empty string both return null, so
        // loadConfiguration treats them the same.
        return preferences.getString(SAVED_JSON_STRING_KEY, "")?.let {
            if (it.isNotEmpty()) it else null
        }
    }

    private fun saveJsonString(jsonString: String) {
        logger.verbose("Saving json config")
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val preferencesEditor = preferences.edit()
        preferencesEditor.putString(SAVED_JSON_STRING_KEY, jsonString)
        // apply makes the new value visible to getString in this process right away, while the
        // disk write happens in the background.
        preferencesEditor.apply()
    }

    /**
     * Overwrites any previously cached configuration, because every save uses the same key.
     */
    fun saveConfigData(configData: ConfigData) {
        val jsonString = Gzon.toJson(configData)
        saveJsonString(jsonString)
    }
}
