/*
 * Represents one dispatched event as a type string, an optional attribute map and the object that
 * raised it, and groups the known type strings as constants in nested holder classes. Consumers
 * can match getType() against these constants, then read the attributes either as the raw map or,
 * through getJsonAttributes, as a JSON string built from the same map. An Event keeps the
 * references it is given and does not copy the map, so later changes to the caller's map show up
 * in both getters.
 */
package com.lormeren.appengine.eventdispatcher.events;

import java.util.Map;

import org.json.JSONObject;

public class Event {
    /**
     * Event name, normally one of the string constants from the nested classes below, though the
     * constructor accepts any string.
     */
    private String type;
    /**
     * May be null, in which case getJsonAttributes returns null instead of JSON text.
     */
    private Map<String, Object> attributes;
    /**
     * The sender of the event, typed as Object so any component can be stored; nothing in this
     * class reads it.
     */
    private Object dispatchingObject;

    public Event(String type, Map<String, Object> attributes, Object dispatchingObject) {
        this.type = type;
        this.attributes = attributes;
        this.dispatchingObject = dispatchingObject;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Object getDispatchingObject() {
        return dispatchingObject;
    }

    /**
     * Builds a fresh JSONObject from the map on each call, so the result reflects the map's
     * current contents; an empty map gives "{}".
     */
    public String getJsonAttributes(){
        if (attributes != null) {
            JSONObject jsonAttributes = new JSONObject(attributes);
            return jsonAttributes.toString();
        }

        return null;
    }

    // Event Names

    public static class AppEngineEvent {
        /**
         * Type strings are compared by value, so the text such as AppEngineEvent_AppShallPause
         * identifies an event, not the field name; changing a value breaks matching with anything
         * that holds the old text.
         */
        public final static String InitializationComplete = "AppEngineEvent_InitializationComplete";
        public final static String RemoteAttributesAvailable = "AppEngineEvent_RemoteAttributesAvailable";
        public final static String AppShallResume = "AppEngineEvent_AppShallResume";
        public final static String AppShallPause = "AppEngineEvent_AppShallPause";
    }

    public static class AppLifecycleEvent {
        public final static String ApplicationLaunched = "AppLifecycleEvent_ApplicationLaunched";
        public final static String ApplicationDidBecomeActive = "AppLifecycleEvent_ApplicationDidBecomeActive";
        public final static String ApplicationDidEnterBackground = "AppLifecycleEvent_ApplicationDidEnterBackground";
    }

    public static class TrackerEvent {
        public final static String ApplicationUpdated = "TrackerEvent_ApplicationUpdated";
        public final static String ValuesUpdated = "TrackerEvent_ValuesUpdated";
    }

    public static class StateEvent {
        public final static String StateChanged = "StateEvent_StateChanged";
    }

    public static class AdvertisingEvent {
        public final static String Impression = "AdvertisingEvent_Impression";
        public final static String ImpressionMiss = "AdvertisingEvent_ImpressionMiss";
        public final static String Click = "AdvertisingEvent_Click";
        public final static String RequestTimeout = "AdvertisingEvent_RequestTimeout";
        public final static String RewardedVideoStart = "AdvertisingEvent_RewardedVideoStart";
        public final static String RewardedVideoEnd = "AdvertisingEvent_RewardedVideoEnd";
        public final static String RewardedVideoQuit = "AdvertisingEvent_RewardedVideoQuit";
        public final static String RewardedVideoBackFill = "AdvertisingEvent_RewardedVideoBackFill";
        public final static String RewardedVideoClick = "AdvertisingEvent_RewardedVideoClick";
    }

    public static class PrivacyEvent {
        public static final String InitialConsentReplied = "PrivacyEvent_InitialConsentReplied";
        public static final String InitialConsentFailedToPresent = "PrivacyEvent_InitialConsentFailedToPresent";
        public static final String ConsentChanged = "PrivacyEvent_ConsentChanged";
        public static final String PrivacyCenterAvailable = "PrivacyEvent_PrivacyCenterAvailable";
        public static final String PrivacyCenterUnavailable = "PrivacyEvent_PrivacyCenterUnavailable";
        public static final String PrivacyCenterDidAppear = "PrivacyEvent_PrivacyCenterDidAppear";
        public static final String PrivacyCenterDidDisappear = "PrivacyEvent_PrivacyCenterDidDisappear";
        public static final String PrivacyCenterFailedToPresent = "PrivacyEvent_PrivacyCenterFailedToPresent";
        public static final String CheckPrivacyCenterAvailability = "PrivacyEvent_CheckPrivacyCenterAvailability";
        public static final String ShowPrivacyCenter = "PrivacyEvent_ShowPrivacyCenter";
        public static final String GetCurrentConsent = "PrivacyEvent_GetCurrentConsent";
        public static final String CurrentConsent = "PrivacyEvent_CurrentConsent";
    }

    public static class RemoteAttributesEvent {
        public static final String LoadFailure = "RemoteAttributesEvent_LoadFailure";
        public static final String LoadSuccess = "RemoteAttributesEvent_LoadSuccess";
    }

    public static class SmartAdsEvent {
        public static final String OnAdPresentation = "SmartAdsEvent_OnAdPresentation";
        public static final String OnAdPresentationFinished = "SmartAdsEvent_OnAdPresentationFinished";
        public static final String SmartAdsInitialized = "SmartAdsEvent_SmartAdsInitialized";
        public static final String WillPresentAd = "SmartAdsEvent_WillPresentAd";
        public static final String RewardedVideoAvailability = "SmartAdsEvent_RewardedVideoAvailability";
        /**
         * The field name repeats the group prefix, but its value is
         * SmartAdsEvent_NativeAdAvailability, in line with the naming of its siblings.
         */
        public static final String SmartAdsEventNativeAdAvailability = "SmartAdsEvent_NativeAdAvailability";
    }

    public static class AnalyticsBroker {
            /**
             * The value's prefix is AnalyticsBrokerEvent_, which is longer than the class name, so
             * the text cannot be rebuilt from the class name alone.
             */
            public static final String CheckDeferredDeeplinkResponse = "AnalyticsBrokerEvent_CheckDeferredDeeplinkResponse";
    }

    /**
     * Configuration-loading and app-readiness constants, kept apart from the AppEngineEvent group;
     * their values carry their own AppEngineInternalEvent_ prefix.
     */
    public static class AppEngineInternalEvent {
        public static final String AppConfigurationAvailable = "AppEngineInternalEvent_AppConfigurationAvailable";
        public static final String AppConfigurationLoadSuccess = "AppEngineInternalEvent_AppConfigurationLoadSuccess";
        public static final String AppConfigurationLoadFailure = "AppEngineInternalEvent_AppConfigurationLoadFailure";
        public static final String UnityAppReady = "AppEngineInternalEvent_UnityAppReady";
    }
}
