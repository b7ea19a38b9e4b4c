/*
 * Sends default, resource and keep-alive events to Firebase Analytics; the revenue, screen,
 * device-token and consent-metric calls do nothing, and getDeferredDeeplink returns null. Each
 * event method copies the incoming map before removing or renaming keys, so the caller's map stays
 * unchanged. Parameters always go into the Bundle as strings, and null values are left out.
 */
package com.lormeren.analyticsbroker.trackers.impl;

import android.os.Bundle;

import com.lormeren.analyticsbroker.ManagerUserGroup;
import com.lormeren.analyticsbroker.trackers.AnalyticsTracker;
import com.lormeren.appengine.AppEngine;
import com.lormeren.appengine.log.Logger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class FirebaseTracker implements AnalyticsTracker {

    private final Logger logger = Logger.getLogger("analyticsbroker", getClass().getName());

    private final FirebaseAnalytics firebaseAnalytics;

    public FirebaseTracker() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(AppEngine.instance().getApplicationContext());

        // The user group is read only once, at construction, so later changes to it do not update
        // this user property.
        firebaseAnalytics.setUserProperty("user_group", String.valueOf(ManagerUserGroup.INSTANCE.getUserGroup()));
    }

    @Override
    public void trackDefaultEvent(String trigger, Map<String, Object> map) {
        Map<String, Object> mapCopy = new HashMap<>(map);
        String eventName = trigger;

        // When "analytics_event_name" is present, its value replaces the trigger as the event
        // name, and it is not sent as a parameter.
        if (mapCopy.containsKey("analytics_event_name")) {
            eventName = (String)mapCopy.get("analytics_event_name");
            mapCopy.remove("analytics_event_name");
        }

        Bundle parameters = new Bundle();
        for (String key : mapCopy.keySet()) {
            // Null values are skipped, as trackResourceEvent does.
            if (mapCopy.get(key) != null) {
                parameters.putString(key, mapCopy.get(key).toString());
            }
        }

        logger.verbose("Default Event: %s - parameters: %s", eventName, mapCopy);
        firebaseAnalytics.logEvent(eventName, parameters);
    }

    @Override
    public void trackResourceEvent(String trigger, Map<String, Object> map) {
        Map<String, Object> mapCopy = new HashMap<>(map);

        String itemId;
        String itemCategory;
        String eventName;

        // If "source_type" is present, the event counts as earning currency; otherwise "sink_type"
        // supplies the category, even when it is null, and the event counts as spending.
        if (mapCopy.containsKey("source_type")) {
            itemCategory = (String)mapCopy.get("source_type");
            eventName = "earn_virtual_currency";
        } else {
            itemCategory = (String)mapCopy.get("sink_type");
            eventName = "spend_virtual_currency";
        }

        String virtualCurrencyName = (String)mapCopy.get("item_type");
        itemId = (String)mapCopy.get("item_id");
        // item_quantity must be a decimal integer string, so "3" gives 3; a missing or non-numeric
        // value throws NumberFormatException.
        Integer quantity = Integer.valueOf((String)mapCopy.get("item_quantity"));

        // Source keys are removed and then put back under Firebase names; for example, source_type
        // "shop", item_type "coins" and item_quantity "3" become earn_virtual_currency with
        // item_category "shop", virtual_currency_name "coins" and quantity "3".
        mapCopy.remove("analytics_event_name");
        mapCopy.remove("source_type");
        mapCopy.remove("sink_type");
        mapCopy.remove("item_type");
        mapCopy.remove("item_id");
        mapCopy.remove("item_quantity");

        mapCopy.put("virtual_currency_name", virtualCurrencyName);
        mapCopy.put("quantity", quantity);
        mapCopy.put("item_category", itemCategory);
        mapCopy.put("item_id", itemId);

        logger.verbose("Resource event: %s - parameters: %s", eventName, mapCopy);
        Bundle parameters = new Bundle();
        for (String key : mapCopy.keySet()) {
            Object value = mapCopy.get(key);
            if (value != null) {
                parameters.putString(key, value.toString());
            }
        }

        firebaseAnalytics.logEvent(eventName, parameters);
    }

    @Override
    public void trackScreen(String screenName) {
        //NOOP
    }

    @Override
    public void trackRevenueEvent(String trigger, Map<String, Object> map) {
        //NOOP
    }

    @Override
    public void trackDeviceTokenReceived(String trigger, Map<String, Object> map) {
        //NOOP
    }

    @Override
    public void trackKeepAlive(String timestamp) {
        Bundle parameters = new Bundle();
        parameters.putString("timestamp", timestamp);
        // The keep-alive is logged under the fixed event name "keep_alive" and does not depend on
        // any trigger.
        firebaseAnalytics.logEvent("keep_alive", parameters);
    }

    @Override
    public String getDeferredDeeplink() {
        return null;
    }

    @Override
    public void trackInitialConsentLoadMetrics() {
        //NOOP
    }

    @Override
    public void trackPrivacyConfigLoadMetrics() {
        //NOOP
    }

    @Override
    public String getName() {
        return "Firebase";
    }

}
