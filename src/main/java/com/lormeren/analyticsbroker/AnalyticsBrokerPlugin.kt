/*
 * Routes app-engine triggers, advertising events and consent changes to analytics trackers, each
 * wrapped in ControlledTracker and stored per TrackerId. setup builds the trackers that
 * PrivacyManager allows, parses screen-tracking triggers from the plugin attributes, subscribes to
 * dispatcher events and sends privacy metrics. After that, act and notifyEvent fan each event out
 * to every stored tracker. Trigger data gets remote config parameters, a timestamp and a counter
 * kept in shared preferences. Consent changes re-run the permission handling for each tracker, and
 * the remote attributes set the keep-alive interval once they arrive.
 */
package com.lormeren.analyticsbroker

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.lormeren.analyticsbroker.trackers.AnalyticsTracker
import com.lormeren.analyticsbroker.trackers.TrackerFactory
import com.lormeren.analyticsbroker.trackers.decorator.ControlledTracker
import com.lormeren.analyticsbroker.utils.DateUtils
import com.lormeren.analyticsbroker.utils.SharedPreferenceHandler
import com.lormeren.appengine.AppEngine
import com.lormeren.appengine.configuration.AppConfiguration
import com.lormeren.appengine.eventdispatcher.EventDispatcher
import com.lormeren.appengine.eventdispatcher.IEventObserver
import com.lormeren.appengine.eventdispatcher.events.Event
import com.lormeren.appengine.log.Logger
import com.lormeren.appengine.plugins.IPlugin
import com.lormeren.appengine.plugins.PluginConfiguration
import com.lormeren.appengine.plugins.PluginExecutionResult
import com.lormeren.appengine.plugins.Version
import com.lormeren.appengine.privacymanager.PrivacyManager
import com.lormeren.appengine.privacymanager.jsonmodel.Permission
import com.lormeren.appengine.privacymanager.jsonmodel.ProviderType
import com.lormeren.appengine.triggers.Trigger

import java.util.EnumMap

import org.json.JSONArray
import org.json.JSONException

/**
 * The class serves as plugin, dispatcher observer and activity lifecycle listener. It registers
 * for lifecycle callbacks when constructed, but subscribes to dispatcher events only inside setup.
 */
class AnalyticsBrokerPlugin : IPlugin, IEventObserver, Application.ActivityLifecycleCallbacks {

    private val logger: Logger = Logger.getLogger(identifier, AnalyticsBrokerPlugin::class.java.name)

    /**
     * EnumMap iterates in TrackerId declaration order, so every fan-out loop reaches the trackers
     * in that order. Only trackers whose permission was ON or SAFE and that the factory created
     * are stored, and none is removed here; OFF later only disables their features.
     */
    private val trackers = EnumMap<TrackerId, ControlledTracker>(TrackerId::class.java)
    /**
     * Keyed by trigger name; each value holds "trigger" and, when configured, "screenName".
     */
    private val screenTrackingTriggers = HashMap<String, MutableMap<String, String>>()
    private val remoteConfigParameters = RemoteConfigParameters()
    /**
     * Fallback keep-alive interval, used when the remote attributes give no KEEP_ALIVE_INTERVAL;
     * the log messages treat it as minutes.
     */
    private val KEEP_ALIVE_DEFAULT_VALUE = 25

    override val identifier: String
        get() = "analyticsbroker"

    override val name: String
        get() = "AnalyticsBroker"

    override val version: Version
        get() = Version("1.6.2".replace("-SNAPSHOT", ""))

    override val buildNumber: String
        get() = "1060002"

    override val initializationPriority: Int
        get() = 1000

    /**
     * The same flag is passed to configForPlugin in setup and in tryToSetupTracker, so both read
     * the same configuration.
     */
    override val isInitializedBeforeRemoteConfig: Boolean
        get() = true

    override val defaultTriggers: ArrayList<Trigger>?
        get() {
            // Declares the deferred-deeplink trigger, which act handles before any data check.
            val triggers = ArrayList<Trigger>(0)
            triggers.add(Trigger("AnalyticsBroker_CheckDeferredDeeplink"))
            return triggers
        }

    init {
        // Registration happens in the constructor, so AppEngine's application must already exist
        // when the plugin is instantiated; the activity callbacks at the end of the class are
        // empty.
        val application = AppEngine.instance().application
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun setup(appConfiguration: AppConfiguration) {
        logger.verbose("Setting up AnalyticsBroker")
        val pluginConfiguration = appConfiguration.configForPlugin(identifier, isInitializedBeforeRemoteConfig)

        // It's not acceptable the lack of the analytics ids in configuration file
        if (pluginConfiguration.attributes == null || pluginConfiguration.attributes.isEmpty()) {
            logger.warn("WARNING: undefined settings for this plugin")
            // Returning here leaves trackers empty and registers no observers, so later act calls
            // still compute the counter but reach no tracker.
            return
        }

        // It will setup enabled trackers
        for (trackerId in TrackerId.values()) {
            // Every TrackerId is tried; its privacy permission and the factory decide which ones
            // end up in trackers.
            tryToSetupTracker(trackerId)
        }

        // Screen tracking triggers
        configureScreenTrackingTriggers(pluginConfiguration)

        // It will observe events
        observeEvents()

        // track consent status load on plugin setup
        trackPrivacyConfigLoadMetrics()
        // Both metric calls run after tracker setup, so they reach the trackers just created; the
        // initial consent metrics go out only when the privacy flow controller holds them.
        tryToTrackInitialConsentMetrics()
    }

    private fun configureScreenTrackingTriggers(pluginConfiguration: PluginConfiguration) {
        if (pluginConfiguration.attributes.containsKey("screenTrackingTriggers")) {
            // Example: [{"trigger":"OpenShop","screenName":"Shop"},{"trigger":"OpenMenu"}] yields
            // OpenShop with screen "Shop", and OpenMenu without a screen name, so act uses
            // "OpenMenu" as the screen.
            val screenTrackingTriggersJson: String? = pluginConfiguration.attributes["screenTrackingTriggers"]

            try {
                val screenTrackingTriggersJSONArray = JSONArray(screenTrackingTriggersJson)
                val total: Int = screenTrackingTriggersJSONArray.length()

                if (total > 0) {
                    for (i in 0 until total) {
                        val screenTrackingTriggerJSON = screenTrackingTriggersJSONArray.getJSONObject(i)

                        val trigger = screenTrackingTriggerJSON.getString("trigger")
                        val screenTrackingTrigger = HashMap<String, String>()
                        screenTrackingTrigger["trigger"] = trigger
                        // The inner map is stored before screenName is read; because it is stored
                        // by reference, adding screenName afterwards still updates the entry. A
                        // later element with the same trigger replaces it. A malformed element
                        // throws and ends the loop, but entries already stored are kept.
                        screenTrackingTriggers[trigger] = screenTrackingTrigger

                        if (screenTrackingTriggerJSON.isNull("screenName") == false) {
                            val screenName = screenTrackingTriggerJSON.getString("screenName")

                            screenTrackingTrigger["screenName"] = screenName
                        }
                    }
                }
            } catch (e: JSONException) {
                logger.error(e, "Screen tracking triggers section contains errors (JSON) - error: " + e.message)
            }
        }
    }

    private fun observeEvents() {
        val eventDispatcher = EventDispatcher.getInstance()

        // These ten types are the only ones that reach notifyEvent; the two non-advertising types
        // get their own branches there.
        eventDispatcher.addObserver("AdvertisingEvent_Click", this)
        eventDispatcher.addObserver("AdvertisingEvent_Impression", this)
        eventDispatcher.addObserver("AdvertisingEvent_ImpressionMiss", this)
        eventDispatcher.addObserver("AdvertisingEvent_RequestTimeout", this)
        eventDispatcher.addObserver("AdvertisingEvent_RewardedVideoStart", this)
        eventDispatcher.addObserver("AdvertisingEvent_RewardedVideoEnd", this)
        eventDispatcher.addObserver("AdvertisingEvent_RewardedVideoQuit", this)
        eventDispatcher.addObserver("AdvertisingEvent_RewardedVideoClick", this)
        eventDispatcher.addObserver("AppEngineEvent_RemoteAttributesAvailable", this)
        eventDispatcher.addObserver("PrivacyEvent_ConsentChanged", this)
    }

    override fun act(trigger: Trigger, data: Map<String, Any>?): PluginExecutionResult {
        val context = AppEngine.instance().applicationContext!!
        val sp = SharedPreferenceHandler.newInstance(context)

        // It needs to handle trigger before data verification
        if (trigger.name.equals("AnalyticsBroker_CheckDeferredDeeplink", ignoreCase = true)) {
            // It gets deeplinks
            val deeplinks = HashMap<String, Any?>()

            // It will verify each tracker for deferred deeplink
            for ((key, value) in trackers) {
                // Only trackers that report a non-null deferred deeplink contribute, keyed by
                // their lower-cased name.
                val deferredDeeplink = value.deferredDeeplink
                if (deferredDeeplink != null) {
                    val trackerName = value.name.toLowerCase()
                    deeplinks[trackerName] = deferredDeeplink
                }
            }

            // The result is delivered as an event rather than returned; an empty map is still
            // posted when no tracker has a deeplink.
            logger.verbose("Sending CheckDeferredDeeplinkResponse: %s", deeplinks)
            EventDispatcher.getInstance()
                .postEvent("AnalyticsBrokerEvent_CheckDeferredDeeplinkResponse", this, deeplinks)

            return PluginExecutionResult.ExecutionFinished
        }

        // Only data keyed by this plugin's identifier takes the typed path; anything else falls
        // through to the screen-tracking and default paths below.
        if (data != null && data.containsKey(identifier)) {
            // The counter is computed first and saved under int_register_event in every branch, so
            // the next call increments from it.
            val eventCountRegister = valueCountRegister()
            // The nested map is cast and changed in place, so the added keys and the removals are
            // visible to whoever passed data.
            val trackersData = data[identifier] as MutableMap<String, Any?>?
            var eventName = trigger.name

            // A present identifier key with a null value is tracked as a default event that
            // carries only the enrichment keys.
            if (trackersData == null) {
                // It will create an empty data
                val defaultData = HashMap<String, Any?>()
                remoteConfigParameters.addFirebaseRemoteConfigParameters(defaultData)
                defaultData["event_timestamp"] = DateUtils.registerTimeStamp()
                defaultData["event_counter"] = eventCountRegister
                sp.saveInt("int_register_event", eventCountRegister.toInt())
                trackDefaultEvent(eventName, defaultData)

                return PluginExecutionResult.ExecutionFinished
            }

            remoteConfigParameters.addFirebaseRemoteConfigParameters(trackersData)
            trackersData["event_timestamp"] = DateUtils.registerTimeStamp()
            trackersData["event_counter"] = eventCountRegister
            sp.saveInt("int_register_event", eventCountRegister.toInt())

            // analytics_event_name overrides the trigger name and is removed, so trackers never
            // receive it as a parameter.
            if (trackersData.containsKey("analytics_event_name")) {
                eventName = trackersData.remove("analytics_event_name") as String
            }

            // event_type selects the tracker method; a missing or unrecognised type goes to
            // trackDefaultEvent.
            when (trackersData["event_type"] as String?) {
                "revenue" -> {
                    // Revenue is the one branch that removes event_type after tracking, so revenue
                    // trackers still see that key in the map.
                    trackRevenueEvent(eventName, trackersData)
                    trackersData.remove("event_type")
                }
                "resource" -> {
                    trackersData.remove("event_type")
                    trackResourceEvent(eventName, trackersData)
                }
                "device_token_received" -> {
                    trackersData.remove("event_type")
                    trackDeviceTokenReceived(eventName, trackersData)
                }
                else -> {
                    trackersData.remove("event_type")
                    trackDefaultEvent(eventName, trackersData)
                }
            }

            logger.verbose("Act method call for plugin $identifier with trigger name: ${trigger.name}")
            return PluginExecutionResult.ExecutionFinished
        }

        // For screen tracking
        if (screenTrackingTriggers.containsKey(trigger.name)) {
            // A screen-tracking trigger without screenName uses the trigger name as the screen
            // name. After the screen is tracked, execution falls through and also tracks a default
            // event named after the trigger.
            val screenTrackingTrigger = screenTrackingTriggers[trigger.name]!!
            var screenName = trigger.name

            if (screenTrackingTrigger.containsKey("screenName")) {
                screenName = screenTrackingTrigger["screenName"]!!
            }

            trackScreen(screenName)
        }

        // Reached when data has no entry for this identifier. It applies the same enrichment and
        // counter persistence as the typed path, then tracks a default event named after the
        // trigger.
        val eventCountRegister = valueCountRegister()
        // For unspecified trigger data
        val defaultData = HashMap<String, Any?>()
        remoteConfigParameters.addFirebaseRemoteConfigParameters(defaultData)
        defaultData["event_timestamp"] = DateUtils.registerTimeStamp()
        defaultData["event_counter"] = eventCountRegister
        sp.saveInt("int_register_event", eventCountRegister.toInt())

        trackDefaultEvent(trigger.name, defaultData)

        return PluginExecutionResult.ExecutionFinished
    }

    /**
     * Each fan-out helper calls the same method on every stored tracker in EnumMap order; when no
     * tracker is stored they do nothing.
     */
    private fun trackDefaultEvent(eventName: String, dataMap: Map<String, Any?>) {
        for ((key, value) in trackers) {
            value.trackDefaultEvent(eventName, dataMap)
        }
    }

    private fun trackResourceEvent(eventName: String, dataMap: Map<String, Any?>) {
        for ((key, value) in trackers) {
            value.trackResourceEvent(eventName, dataMap)
        }
    }

    private fun trackRevenueEvent(eventName: String, dataMap: Map<String, Any?>) {
        for ((key, value) in trackers) {
            value.trackRevenueEvent(eventName, dataMap)
        }
    }

    private fun trackDeviceTokenReceived(eventName: String, dataMap: Map<String, Any?>) {
        for ((key, value) in trackers) {
            value.trackDeviceTokenReceived(eventName, dataMap)
        }
    }

    private fun trackScreen(screenName: String) {
        for ((key, value) in trackers) {
            value.trackScreen(screenName)
        }
    }

    private fun tryToTrackInitialConsentMetrics() {
        val privacyFlowController = AppEngine.instance().privacyFlowController
        if (privacyFlowController.initialConsentMetrics == null) {
            logger.verbose("Initial consent has not been shown. Initial Consent event will not be sent.")
            return
        }
        // No metrics value is passed along; the null check only gates whether each tracker is told
        // to track its initial consent load metrics.
        for ((id, tracker) in trackers) {
            tracker.trackInitialConsentLoadMetrics()
        }
    }

    private fun trackPrivacyConfigLoadMetrics() {
        for ((id, tracker) in trackers) {
            tracker.trackPrivacyConfigLoadMetrics()
        }
    }

    override fun notifyEvent(event: Event) {
        if (event.type == "PrivacyEvent_ConsentChanged") {
            updatePrivacySettings()
        } else if (event.type == "AppEngineEvent_RemoteAttributesAvailable") {
            // The observer is removed before keep-alive is applied, so this branch runs once per
            // plugin instance.
            EventDispatcher.getInstance().removeObserver("AppEngineEvent_RemoteAttributesAvailable", this)
            tryToEnableKeepAliveOnTrackers()
        } else {
            val type = event.type
            // Example: an Impression whose ad_format is "banner" becomes "ads_impression_banner".
            // Unlisted types map to an empty name, but only the listed advertising types are
            // subscribed.
            val eventName = when (type) {
                "AdvertisingEvent_Click" -> "ads_impression_click"
                "AdvertisingEvent_Impression" -> "ads_impression_" + getAdFormatEventName(event)
                "AdvertisingEvent_ImpressionMiss" -> "ads_impression_miss"
                "AdvertisingEvent_RequestTimeout" -> "ads_request_timeout"
                "AdvertisingEvent_RewardedVideoStart" -> "ads_rewarded_video_start"
                "AdvertisingEvent_RewardedVideoEnd" -> "ads_rewarded_video_end"
                "AdvertisingEvent_RewardedVideoQuit" -> "ads_rewarded_video_quit"
                "AdvertisingEvent_RewardedVideoClick" -> "ads_rewarded_video_click"
                else -> ""
            }

            logger.debug("Tracking default event with eventName: $eventName")
            val attributes = event.attributes
            // The event's attributes are passed unchanged, without the timestamp, counter or
            // remote config keys that act adds.
            trackDefaultEvent(eventName, attributes)
        }
    }

    override fun applicationDidEnterBackground(activity: Activity) {
        logger.verbose("Application did enter background for $identifier")
        // Forwarded to every stored tracker whatever its permission; the activity argument is not
        // used.
        for ((key, value) in trackers) {
            value.onApplicationDidEnterBackground()
        }
    }

    override fun applicationDidBecomeActive(activity: Activity) {
        logger.verbose("Application did become active for $identifier")
        for ((key, value) in trackers) {
            value.onApplicationDidBecomeActive()
        }
    }

    /**
     * Examples: "native_ad" gives "native", "rewarded" gives "rewarded", and a missing key gives
     * "UNKNOWN_FORMAT". A key that is present with a null value is concatenated as "null".
     */
    private fun getAdFormatEventName(event: Event): String {
        var adName = ""

        if (event.attributes.containsKey("ad_format")) {
            adName = if (event.attributes["ad_format"] == "native_ad") {
                adName + "native"
            } else {
                adName + event.attributes["ad_format"]
            }
        } else {
            adName += "UNKNOWN_FORMAT"
        }

        return adName
    }

    /**
     * A null value enables the default of 25 on each tracker, -1 disables keep-alive everywhere,
     * and any other value resets the timers. For example, KEEP_ALIVE_INTERVAL 10 disables and then
     * enables each tracker with 10. The default branch calls enableKeepAlive without disabling
     * first.
     */
    private fun tryToEnableKeepAliveOnTrackers() {
        val keepAliveFromRemoteAttributes = getKeepAliveFromRemoteAttributes()

        if (keepAliveFromRemoteAttributes == null) {
            // Remote attributes didn't set keep alive, will use default interval
            logger.debug("Keep Alive is not set on Remote Attributes, will use default interval of 25 minutes")

            for ((key, value) in trackers) {
                value.enableKeepAlive(KEEP_ALIVE_DEFAULT_VALUE)
            }
        } else if (keepAliveFromRemoteAttributes == -1) {
            // Remote attributes disabled keep alive
            logger.debug("Keep Alive is disabled on Remote Attributes and will not be sent to any tracker")
            for ((key, value) in trackers) {
                value.disableKeepAlive()
            }
        } else {
            // Remote attributes set keep alive with a custom interval
            logger.debug("Keep Alive is set to $keepAliveFromRemoteAttributes minutes according to Remote Attributes")

            for ((key, value) in trackers) {
                // A timer set up before the attributes arrived is replaced with the new interval.
                value.disableKeepAlive()
                value.enableKeepAlive(keepAliveFromRemoteAttributes)
            }
        }
    }

    /* Privacy */
    private fun updatePrivacySettings() {
        // Trackers that do not exist yet are set up now, so consent granted later creates them.
        // Existing trackers stay in the map and only have custom events and keep-alive toggled.
        logPrivacy("Updating privacy settings...")

        // Stop or start trackers (mode)
        for (trackerId in TrackerId.values()) {
            logPrivacy("Updating $trackerId: ${PrivacyManager.getPermission(ProviderType.ANALYTICS, trackerId.privacyName)}")

            if (!trackers.containsKey(trackerId)) {
                // It tries to initialize it, for the first time
                tryToSetupTracker(trackerId)
            } else {
                // It updates tracker settings
                val tracker = trackers[trackerId]!!
                // ON and SAFE differ only in custom events, and both re-apply keep-alive from the
                // remote attributes on every consent change. OFF turns off both features but keeps
                // the tracker, and a null permission leaves it unchanged.
                when (PrivacyManager.getPermission(ProviderType.ANALYTICS, trackerId.privacyName)) {
                    Permission.ON -> {
                        // Custom events allowed
                        tracker.enableCustomEvent()

                        // Keep alive setting
                        tryToEnableKeepAlive(tracker)
                    }
                    Permission.SAFE -> {
                        // No custom event allowed
                        tracker.disableCustomEvent()

                        // Keep alive setting
                        tryToEnableKeepAlive(tracker)
                    }
                    Permission.OFF -> {
                        // No custom events and no keep alive
                        tracker.disableCustomEvent()
                        tracker.disableKeepAlive()
                    }
                    else -> {
                    }
                }
            }
        }
    }

    private fun logPrivacy(msg: String) {
        logger.verbose("[PRIVACY] $msg")
    }

    /**
     * The plugin configuration is re-read from AppEngine because this also runs from
     * updatePrivacySettings, outside setup. A null factory result stores nothing, so the tracker
     * is tried again on the next consent change.
     */
    private fun tryToSetupTracker(trackerId: TrackerId) {
        val appConfiguration: AppConfiguration = AppEngine.instance().getAppConfiguration()
        val pluginConfiguration: PluginConfiguration = appConfiguration.configForPlugin(identifier, isInitializedBeforeRemoteConfig)
        var tracker: AnalyticsTracker?

        val permission: Permission? = PrivacyManager.getPermission(ProviderType.ANALYTICS, trackerId.privacyName)

        logPrivacy("Setting up '" + trackerId.privacyName + "' with privacy mode: " + permission)

        when (permission) {
            Permission.ON -> {
                // Tracker is allowed
                tracker = TrackerFactory.tryToCreate(trackerId, pluginConfiguration)

                if (tracker != null) {
                    val controlledTracker = ControlledTracker(tracker)

                    tryToEnableKeepAlive(controlledTracker)

                    trackers[trackerId] = controlledTracker
                }
            }
            Permission.SAFE -> {
                // Tracker is allowed, but no custom events
                tracker = TrackerFactory.tryToCreate(trackerId, pluginConfiguration)

                if (tracker != null) {
                    val controlledTracker = ControlledTracker(tracker)
                    // Keep alive (only if remote attributes says so)
                    tryToEnableKeepAlive(controlledTracker)

                    // This call, made after keep-alive is set, is the only difference from the ON
                    // branch.
                    controlledTracker.disableCustomEvent()

                    trackers[trackerId] = controlledTracker
                }
            }
            // OFF and a null permission store nothing, leaving the TrackerId to be retried when
            // consent changes.
            Permission.OFF -> // Tracker will not initialize, privacy mode OFF
                logger.warn("$trackerId will NOT initialize due its permission (OFF)")
            else -> {
            }
        }
    }

    /**
     * Maps the remote value to an interval: null becomes 25, -1 becomes null (no keep-alive), and
     * 10 stays 10. Zero and other negative numbers pass through unchanged.
     */
    private fun toTrackerKeepAliveValue(remoteAttributesKeepAlive: Int?): Int? {
        var remoteAttributesKeepAlive = remoteAttributesKeepAlive
        if (remoteAttributesKeepAlive == null) {
            // Remote attributes didn't set keep alive, will use default interval
            remoteAttributesKeepAlive = KEEP_ALIVE_DEFAULT_VALUE
        } else if (remoteAttributesKeepAlive == -1) {
            // Remote attributes disabled keep alive
            remoteAttributesKeepAlive = null
        }

        // Remote attributes set keep alive with a custom interval or it did not set anything
        return remoteAttributesKeepAlive
    }

    /**
     * Unlike tryToEnableKeepAliveOnTrackers, this neither disables a running keep-alive first nor
     * disables it for -1; it only skips the enable call.
     */
    private fun tryToEnableKeepAlive(tracker: ControlledTracker) {
        // We try to enable keep alive if it was told so by remote attributes
        val remoteAttributesKeepAlive: Int? = getKeepAliveFromRemoteAttributes()
        val trackerKeepAlive = toTrackerKeepAliveValue(remoteAttributesKeepAlive)
        if (trackerKeepAlive != null) {
            tracker.enableKeepAlive(trackerKeepAlive)
        }
    }

    /**
     * Both keep-alive paths read the value here at call time, so their result depends on whether
     * the remote attributes have loaded yet.
     */
    private fun getKeepAliveFromRemoteAttributes(): Int? {
        val remoteAttributes = AppEngine.instance().remoteAttributes
        return remoteAttributes.getIntValue("KEEP_ALIVE_INTERVAL")
    }

    /**
     * Returns the current event's counter as a string. The value is 1 when no date is stored, or
     * when DateUtils.updateDateCount reports the stored date must change, in which case the date
     * is reset to now. Otherwise it is the stored int_register_event plus one; a stored 4 gives
     * "5". The count is only read here and act saves it, so two calls without a save return the
     * same value.
     */
    private fun valueCountRegister(): String {
        var eventCount = 1
        val context = AppEngine.instance().applicationContext!!
        val sp = SharedPreferenceHandler.newInstance(context)

        // check if key is not empty
        val dataInSp = sp.getStr("date_register_event")
        if (dataInSp.isEmpty()) {
            // set current date in first time
            sp.saveStr("date_register_event", DateUtils.dateNowAction())
        } else {
            // increment the stored counter unless the date count must be updated
            if (!DateUtils.updateDateCount(dataInSp, DateUtils.dateNowAction())) {
                eventCount = sp.getInt("int_register_event") + 1
            } else {
                // set current date and default value 1
                sp.saveStr("date_register_event", DateUtils.dateNowAction())
            }
        }
        return eventCount.toString()
    }

    /** Default event activity lifecycle method. Not used by this plugin. */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    /** Default event activity lifecycle method. Not used by this plugin. */
    override fun onActivityStarted(activity: Activity) {}

    /** Default event activity lifecycle method. Not used by this plugin. */
    override fun onActivityPaused(activity: Activity) {}

    /** Default event activity lifecycle method. Not used by this plugin. */
    override fun onActivityResumed(activity: Activity) {}

    /** Default event activity lifecycle method. Not used by this plugin. */
    override fun onActivityStopped(activity: Activity) {}

    /** Default event activity lifecycle method. Not used by this plugin. */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    /** Default event activity lifecycle method. Not used by this plugin. */
    override fun onActivityDestroyed(activity: Activity) {}

}
