package com.lormeren.appengine.configuration;

import com.lormeren.appengine.utils.FileManager;

import org.json.JSONObject;

/**
 * The environment and the service hosts, read once from the environment file (raw resource
 * "environment" or asset environment.json):
 * {"environment":"development|production","remoteConfigurationHost":"http://…",
 * "remoteAttributesHost":"http://…","remotePrivacyConfigHost":"http://…",
 * "smartAdsConfigHost":"https://…","smartAdsConfigTestHost":"http://…"}.
 */
public class EnvironmentManager {

    public enum Environment {
        EnvironmentDevelopment,
        EnvironmentProduction
    }

    private static JSONObject settings;

    private static synchronized JSONObject settings() {
        if (settings == null) {
            settings = FileManager.readEnvironmentConfigurationFile();
            if (settings == null) {
                settings = new JSONObject();
            }
        }
        return settings;
    }

    public static Environment currentEnvironment() {
        return "production".equalsIgnoreCase(settings().optString("environment"))
                ? Environment.EnvironmentProduction : Environment.EnvironmentDevelopment;
    }

    public static String remoteConfigurationHost() {
        return settings().optString("remoteConfigurationHost");
    }

    public static String remoteAttributesHost() {
        return settings().optString("remoteAttributesHost");
    }

    public static String remotePrivacyConfigHost() {
        return settings().optString("remotePrivacyConfigHost");
    }

    /** The SmartAds configuration host of the production environment. */
    public static String smartAdsConfigHost() {
        return settings().optString("smartAdsConfigHost");
    }

    /** The SmartAds configuration host of the other environments. */
    public static String smartAdsConfigTestHost() {
        return settings().optString("smartAdsConfigTestHost");
    }
}
