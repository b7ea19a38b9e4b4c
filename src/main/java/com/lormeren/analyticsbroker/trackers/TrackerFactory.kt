/*
 * Builds analytics trackers from a plugin configuration whose attributes hold a JSON string per
 * tracker under the keys "adjust" and "firebase". Each tracker needs its key present and an
 * "enabled" flag set to true; otherwise null is returned and a debug line is logged. The Adjust
 * tracker also requires an AdjustToken entry in the application's manifest metadata. It is cached
 * in the companion, so later requests return the same instance, while a Firebase tracker is built
 * anew on each call.
 */
package com.lormeren.analyticsbroker.trackers

import android.content.pm.PackageManager
import com.lormeren.analyticsbroker.TrackerId
import com.lormeren.analyticsbroker.trackers.impl.AdjustTracker
import com.lormeren.analyticsbroker.trackers.impl.FirebaseTracker
import com.lormeren.appengine.AppEngine
import com.lormeren.appengine.log.Logger
import com.lormeren.appengine.plugins.PluginConfiguration
import org.json.JSONObject

internal class TrackerFactory {

    companion object {

        private val logger: Logger = Logger.getLogger("analyticsbroker", javaClass.name)
        /**
         * Cached once built; the cache is checked only after the attribute key is found, so a
         * removed key still yields null.
         */
        private var adjustTracker: AdjustTracker? = null

        fun tryToCreate(trackerId: TrackerId, pluginConfiguration: PluginConfiguration): AnalyticsTracker? {
            return when (trackerId) {
                TrackerId.ADJUST -> tryToCreateAdjustTracker(pluginConfiguration)
                TrackerId.FIREBASE -> tryToCreateFirebaseTracker(pluginConfiguration)
            }
        }

        private fun tryToCreateAdjustTracker(pluginConfiguration: PluginConfiguration): AdjustTracker? {
            if (!pluginConfiguration.attributes.containsKey("adjust")) {
                logger.debug("Adjust: DISABLED")
                return null
            }

            if (adjustTracker != null) {
                return adjustTracker
            }

            // A non-String attribute or malformed JSON throws here, and a missing enabled field
            // throws at getBoolean.
            val rawConfig = pluginConfiguration.attributes["adjust"] as String
            val jsonObject = JSONObject(rawConfig)
            if (!jsonObject.getBoolean("enabled")) {
                logger.debug("Adjust: DISABLED")
                return null
            }

            val context = AppEngine.instance().applicationContext
            val adjustAppToken = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData?.get("AdjustToken") as String?
            if (adjustAppToken.isNullOrEmpty()) {
                logger.error("The configuration says to enable Adjust, but no app token was defined; skipping Adjust setup")
                logger.debug("Adjust: DISABLED")
                return null
            }
            // The environment field is required, since getString throws when it is absent, while
            // eventTokens is optional.
            val adjustEnvironment = jsonObject.getString("environment")
            val adjustEventTokens = hashMapOf<String, String>()
            val eventTokensJson = jsonObject.optJSONObject("eventTokens")
            if (eventTokensJson != null) {
                // Copies each event name to its token; an absent eventTokens object leaves the map
                // empty, which only logs a warning.
                for (key in eventTokensJson.keys()) {
                    val value = eventTokensJson.getString(key)
                    adjustEventTokens[key] = value
                }
            }
            if (adjustEventTokens.isEmpty()) {
                logger.warn("Adjust is enabled, but event tokens weren't defined.")
            }

            logger.debug("Adjust: ENABLED")
            adjustTracker = AdjustTracker(adjustAppToken, adjustEnvironment, adjustEventTokens)
            return adjustTracker
        }

        private fun tryToCreateFirebaseTracker(pluginConfiguration: PluginConfiguration): FirebaseTracker? {
            if (!pluginConfiguration.attributes.containsKey("firebase")) {
                logger.debug("Firebase Analytics: DISABLED")
                return null
            }

            val rawConfig = pluginConfiguration.attributes["firebase"] as String
            val jsonObject = JSONObject(rawConfig)
            if (!jsonObject.getBoolean("enabled")) {
                logger.debug("Firebase Analytics: DISABLED")
                return null
            }

            logger.debug("Firebase Analytics: ENABLED")
            return FirebaseTracker()
        }
    }

}
