/*
 * Wraps Firebase Remote Config. init starts an installation-token request in the background, gets
 * the shared Remote Config instance, sets a zero minimum fetch interval and starts
 * fetchAndActivate, which logs every key once it succeeds. The getters read values by key from
 * remoteConfig, so init must run before any getter, or the lateinit property throws. JSON values
 * are parsed by Gson into a HashMap and returned as that map's string form.
 */
package com.lormeren.appengine.firebaseremoteconfig

import com.lormeren.appengine.log.Logger
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.google.gson.Gson

class FirebaseRemoteConfig {
    val valueRemoteConfig: String? = null
    private var logger = Logger.getLogger("AppEngine", this::class.java.name)
    /**
     * Assigned only in init; any access before init throws UninitializedPropertyAccessException.
     */
    lateinit var remoteConfig: com.google.firebase.remoteconfig.FirebaseRemoteConfig
    /**
     * Stays null until the token task started by getFireBaseToken completes successfully.
     */
    var valueTokenFirebase: String? = null

    fun getStringRemoteConfig(stringValueRemoteConfig: String): String {
        val firebaseValue =
            remoteConfig.getValue(stringValueRemoteConfig)
        logger.verbose("the string returned from remote config is: $ $firebaseValue")
        return firebaseValue.asString()
    }

    fun getNumberRemoteConfig(numberValueRemoteConfig: String): Double {
        val firebaseValue =
            remoteConfig.getValue(numberValueRemoteConfig)
        logger.verbose("the value returned from remote config is: $firebaseValue")
        return firebaseValue.asDouble()
    }

    fun getBooleanRemoteConfig(booleanValueRemoteConfig: String): Boolean {
        val firebaseValue =
            remoteConfig.getValue(booleanValueRemoteConfig)
        // Both branches return the same asBoolean() result; the check only picks which message is
        // logged.
        return if (firebaseValue.asBoolean()) {
            logger.verbose("It's a boolean value-> $firebaseValue")
            firebaseValue.asBoolean()
        } else {
            logger.verbose("It's not a boolean value->$firebaseValue")
            firebaseValue.asBoolean()
        }
    }

    fun getStringForJsonRemoteConfig(jsonValueRemoteConfig: String): String {
        return try {
            val userValue: FirebaseRemoteConfigValue =
                remoteConfig.getValue(jsonValueRemoteConfig)
            // The parsed map's toString is returned, so {"a":1} becomes "{a=1.0}", because Gson
            // reads untyped numbers as Double.
            convertJsonStringToObject(userValue.asString()).toString()
        } catch (e: Exception) {
            logger.error("Error defined by user: $e")
            // Gson reads "" as null, so a value that is no JSON object also gives "null".
            convertJsonStringToObject("").toString()
        }
    }


    /**
     * Throws when the text is not a JSON object, which the caller above catches.
     */
    fun convertJsonStringToObject(jsonString: String): HashMap<*, *>? {
        return Gson().fromJson(jsonString, HashMap::class.java)
    }

    fun getFireBaseToken() {
        // getToken(true) forces a fresh token rather than a cached one.
        FirebaseInstallations.getInstance()
            .getToken(true).addOnCompleteListener { task ->
                run {
                    if (task.isSuccessful) {
                        valueTokenFirebase = task.result?.token
                        remoteConfig.all.keys
                        logger.verbose("Instance ID Token:: $valueTokenFirebase ")
                    }
                }
            }
    }

    /**
     * Logs the key set first, then each pair whose key is non-empty, with its value as a string.
     */
    fun logAllKeysFromRemoteConfig() {
        logger.verbose("Availables Keys:")
        val keysIds = remoteConfig.all.keys
        keysIds.forEach { logger.verbose(it.toString()) }
        val remoteConfigValues = remoteConfig.all
        remoteConfigValues.forEach {
            if (!it.key.isNullOrEmpty()) {
                logger.verbose("Key: [${it.key}], value: [${it.value.asString()}]")
            }
        }
    }

    fun init() {
        getFireBaseToken()
        logger.verbose("Create instance fire base remote config")
        // Must be assigned before the settings call and the fetch below, because both use
        // remoteConfig.
        remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance()
        val configSettings = remoteConfigSettings {
            // A zero interval lets every fetch reach the server instead of being served from
            // cache.
            minimumFetchIntervalInSeconds = 0
        }
        // The settings are applied asynchronously, and the fetch below starts without waiting for
        // them.
        remoteConfig.setConfigSettingsAsync(configSettings)
        fetchDataRemoteConfig()
    }

    private fun fetchDataRemoteConfig() {
        // Activation makes the fetched values visible to the getters; before it they return the
        // values already active.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    logAllKeysFromRemoteConfig()
                } else {
                    logger.verbose("Error loading fire base${task.exception?.message}")
                }
            }
    }
}
