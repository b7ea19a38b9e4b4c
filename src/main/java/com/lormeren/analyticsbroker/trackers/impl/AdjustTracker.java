/*
 * Forwards analytics calls to the Adjust SDK, turning each trigger name into an Adjust event
 * through the token map given at construction; a trigger with no token is logged and dropped. The
 * constructor starts the SDK in production mode unless the environment is "sandbox", keeps any
 * deferred deeplink the SDK reports, and registers for activity lifecycle callbacks so that
 * resumes and pauses reach the SDK. Every event's attributes pass through
 * addAttributesFromDictionary, which sends each one as both a callback and a partner parameter
 * under a "gzc_" prefix. Revenue calls take one of two paths: a Play Store subscription path or a
 * plain revenue event.
 */
package com.lormeren.analyticsbroker.trackers.impl;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustPlayStoreSubscription;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.lormeren.analyticsbroker.trackers.AnalyticsTracker;
import com.lormeren.appengine.AppEngine;
import com.lormeren.appengine.http.LoadMetrics;
import com.lormeren.appengine.http.LoadStatus;
import com.lormeren.appengine.log.Logger;
import com.lormeren.appengine.privacymanager.PrivacyManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AdjustTracker implements AnalyticsTracker, Application.ActivityLifecycleCallbacks {

    private Logger logger = Logger.getLogger("analyticsbroker", getClass().getName());

    /**
     * Stays null until the SDK reports a deferred deeplink; getDeferredDeeplink returns whatever
     * has arrived by the time it is called.
     */
    private String deferredDeeplink;
    /**
     * Maps trigger names to Adjust event tokens; it must be non-null, because
     * createEventForTrigger reads it without a check.
     */
    private Map<String, String> eventTokens;

    public AdjustTracker(String appToken, String environment, Map<String, String> eventTokens) {
        // Any value other than exactly "sandbox", including null, selects production; calling
        // equals on the literal keeps a null environment from throwing.
        String adjustEnvironment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        if ("sandbox".equals(environment)) {
            adjustEnvironment = AdjustConfig.ENVIRONMENT_SANDBOX;
        }

        AdjustConfig config = new AdjustConfig(AppEngine.instance().getApplication(),
                appToken,
                adjustEnvironment);

        config.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri uri) {
                logger.verbose("Deferred deeplink received: %s", uri);
                deferredDeeplink = uri.toString();
                // Returning true lets the SDK go on to open the deeplink, in addition to storing
                // it here.
                return true;
            }
        });

        Adjust.onCreate(config);
        // The session is resumed at once; the callbacks registered below only see activity resumes
        // that happen after registration.
        Adjust.onResume();

        AppEngine.instance().getApplication().registerActivityLifecycleCallbacks(this);

        // The token map is assigned last, but no tracking method can run before the constructor
        // returns.
        this.eventTokens = eventTokens;
    }

    @Override
    public String getDeferredDeeplink() {
        return deferredDeeplink;
    }

    @Override
    public void trackScreen(String screenName) {
        // ignore
    }

    @Override
    public void trackDefaultEvent(String trigger, Map<String, Object> map) {
        AdjustEvent adjustEvent = createEventForTrigger(trigger);
        if (adjustEvent != null) {
            logger.verbose("Default Event - attributes: %s", map);
            addAttributesFromDictionary(map, adjustEvent);
            Adjust.trackEvent(adjustEvent);
        }
    }

    @Override
    public void trackRevenueEvent(String trigger, Map<String, Object> map) {
        AdjustEvent adjustEvent = createEventForTrigger(trigger);

        // Both values are cast to String, so a non-String value throws ClassCastException.
        String itemType = (String)map.get("item_type");
        String eventType = (String)map.get("event_type");

        // The subscription path needs item_type "subscription" and event_type "revenue", both
        // compared without regard to case; any other combination takes the plain revenue path
        // below.
        if ((itemType != null && itemType.equalsIgnoreCase("subscription")) &&
                (eventType != null && eventType.equalsIgnoreCase("revenue")) &&
                itemType != "null") {

            // Subscription Purchase
            long price = map.containsKey("price") ? Long.parseLong(((String)map.get("price")).replaceAll("[^0-9]","")) : 0;
            // Like price above, the date keeps only its digits before parsing, so a price of
            // "4.99" becomes 499; a missing key gives 0, and a value with no digits makes
            // parseLong throw NumberFormatException.
            long transactionDate = map.containsKey("transaction_date") ? Long.parseLong(((String)map.get("transaction_date")).replaceAll("[^0-9]","")) : 0;
            String orderId = map.containsKey("order_id") ? (String)map.get("order_id") : "";
            String currency = map.containsKey("currency") ? (String)map.get("currency") : "";
            String sku = map.containsKey("sku") ? (String)map.get("sku") : "";

            String signature = map.containsKey("signature") ? (String) map.get("signature") : "";
            String purchaseToken = map.containsKey("purchaseToken") ? (String) map.get("purchaseToken") : "";
            // When both spellings are present, the snake_case "purchase_token" wins over
            // "purchaseToken".
            if(map.containsKey("purchase_token")){
                purchaseToken = (String)map.get("purchase_token");
            }
            String salesRegion = map.containsKey("salesRegion") ? (String)map.get("salesRegion") : "";

            // The subscription is sent even when the trigger has no event token; the token only
            // decides whether the companion event below is sent.
            AdjustPlayStoreSubscription subscription = new AdjustPlayStoreSubscription(
                    price, currency, sku, orderId, signature, purchaseToken);
            subscription.setPurchaseTime(transactionDate);
            subscription.addPartnerParameter("salesRegion",salesRegion);
            Adjust.trackPlayStoreSubscription(subscription);
            // The signature and purchase tokens are removed before the attributes are copied, so
            // they never become event parameters; these removals change the caller's map.
            map.remove("signature");
            map.remove("purchaseToken");
            map.remove("purchase_token");
            if (adjustEvent != null) {
                addAttributesFromDictionary(map, adjustEvent);
                Adjust.trackEvent(adjustEvent);
            }
            logger.verbose("[SUBSCRIPTION] Subscription event parameters: currency: %s, value: %s, order id: %s, other attributes: %s", currency, price, orderId, map);
            logger.verbose("[SUBSCRIPTION] Subscription event sent to Adjust");
        } else {
            // Unlike the subscription path, the plain revenue path sends nothing without an event
            // token.
            if (adjustEvent == null) {
                return;
            }

            String currency = (String)map.get("currency");
            double value = 0;
            // item_price is parsed as a decimal, so "4.99" gives 4.99; without that key the
            // revenue is 0, and the currency may be null.
            if (map.containsKey("item_price") ==  true){
                value = Double.valueOf((String)map.get("item_price"));
            }
            String orderId = (String)map.get("order_id");

            adjustEvent.setRevenue(value, currency);

            // An empty order id is treated the same as a missing one and is not set.
            if (orderId != null && !orderId.equals("")) {
                adjustEvent.setOrderId(orderId);
            }

            // Every map entry, including currency and item_price, is also sent as a prefixed
            // parameter.
            addAttributesFromDictionary(map, adjustEvent);
            logger.verbose("Revenue event - currency: %s, value: %s, order id: %s, other attributes: %s", currency, value, orderId, map);
            Adjust.trackEvent(adjustEvent);
        }
    }

    @Override
    public void trackResourceEvent(String trigger, Map<String, Object> map) {
        AdjustEvent adjustEvent = createEventForTrigger(trigger);
        if (adjustEvent != null) {
            logger.verbose("Resource Event - attributes: %s", map);
            addAttributesFromDictionary(map, adjustEvent);
            Adjust.trackEvent(adjustEvent);
        }
    }

    @Override
    public void trackDeviceTokenReceived(String trigger, Map<String, Object> parameters) {
        String PARAM_NAME = "device_token_string";
        // The push token is set only when the key is present; otherwise the call just logs and
        // returns.
        if (parameters.containsKey(PARAM_NAME)) {
            String deviceTokenString = (String)parameters.get(PARAM_NAME);
            Adjust.setPushToken(deviceTokenString);
            logger.debug("Adjust setPushToken %s", deviceTokenString);
        } else {
            logger.debug("Param %s not found", PARAM_NAME);
        }
    }

    @Override
    public void trackKeepAlive(String timestamp) {
        // Sent only when the "keep_alive" trigger has a token in the map, and its only attribute
        // is the timestamp.
        AdjustEvent event = createEventForTrigger("keep_alive");
        if (event != null) {
            Map<String, Object> eventData = new HashMap<String, Object>();
            eventData.put("timestamp", timestamp);
            addAttributesFromDictionary(eventData, event);
            Adjust.trackEvent(event);
        }
    }

    @Override
    public void trackInitialConsentLoadMetrics() {
        AdjustEvent adjustEvent = createEventForTrigger("diagnostics_event");

        if (adjustEvent != null) {
            LoadMetrics initialConsentLoadMetrics = AppEngine.instance().getPrivacyFlowController().getInitialConsentMetrics();
            com.lormeren.appengine.privacymanager.jsonmodel.Package consentSettings = PrivacyManager.INSTANCE.getCurrentConfig().getPackageConfig();

            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("event_name", "consent_load");
            eventMap.put("status", initialConsentLoadMetrics.getStatus());
            // Locale.US keeps a dot as the decimal separator whatever the device locale, so 1.5
            // seconds is sent as "1.50".
            eventMap.put("load_time", String.format(Locale.US, "%.2f", initialConsentLoadMetrics.getLoadTimeInSec()));
            eventMap.put("requests", AppEngine.instance().getPrivacyFlowController().getInitialConsentLoadAttempts());
            // Identifies the consent package as id and revision joined by a dot, for example 12.3.
            eventMap.put("package", consentSettings.getId() + "." + consentSettings.getRevision());

            addAttributesFromDictionary(eventMap, adjustEvent);
            logger.verbose("[PRIVACY] Initial Consent load metrics Event - attributes: %s", eventMap);
            Adjust.trackEvent(adjustEvent);
        }
    }

    @Override
    public void trackPrivacyConfigLoadMetrics() {
        AdjustEvent adjustEvent = createEventForTrigger("diagnostics_event");

        if (adjustEvent != null) {
            LoadMetrics regulationConfigMetrics = AppEngine.instance().getPrivacyFlowController().getRegulationConfigMetrics();
            Map<String, Object> eventMap = new HashMap<>();

            eventMap.put("event_name", "privacy_config_load");
            eventMap.put("load_time", String.format(Locale.US, "%.2f", regulationConfigMetrics.getLoadTimeInSec()));
            // A SUCCESS or TIMEOUT status is sent unchanged with no error_code; any other status
            // is sent as ERROR, and the original status goes into error_code.
            eventMap.put("status", toLoadEventStatus(regulationConfigMetrics.getStatus()));

            LoadStatus errorCode = toLoadEventErrorCode(regulationConfigMetrics.getStatus());
            if (errorCode != null) {
                eventMap.put("error_code", errorCode);
            }

            addAttributesFromDictionary(eventMap, adjustEvent);
            logger.verbose("[PRIVACY] Regulation Config load metrics Event - attributes: %s", eventMap);
            Adjust.trackEvent(adjustEvent);
        }
    }

    /**
     * Works with toLoadEventErrorCode: for any input, exactly one of the two results carries the
     * original status.
     */
    private LoadStatus toLoadEventStatus(LoadStatus loadStatus) {
        switch (loadStatus) {
            case SUCCESS:
            case TIMEOUT:
                return loadStatus;
            default:
                return LoadStatus.ERROR;
        }
    }

    private LoadStatus toLoadEventErrorCode(LoadStatus loadStatus) {
        switch (loadStatus) {
            case SUCCESS:
            case TIMEOUT:
                return null;
            default:
                return loadStatus;
        }
    }

    /**
     * Each key gets the "gzc_" prefix, and each value is sent through toString. A null value is
     * first replaced by "" in the given map itself, and a null map adds nothing.
     */
    private void addAttributesFromDictionary(Map<String, Object> eventAttributeMap, AdjustEvent adjustEvent) {
        if (eventAttributeMap != null) {
            for (Map.Entry<String, Object> eventEntry : eventAttributeMap.entrySet()) {
                String key = "gzc_" + eventEntry.getKey();
                if (eventEntry.getValue() == null) {
                    eventEntry.setValue("");
                }

                adjustEvent.addCallbackParameter(key, eventEntry.getValue().toString());
                adjustEvent.addPartnerParameter(key, eventEntry.getValue().toString());
            }
        }
    }

    /**
     * Returns null when the trigger has no token, and every caller checks for that before
     * tracking.
     */
    private AdjustEvent createEventForTrigger(String trigger) {
        String eventToken = eventTokens.get(trigger);
        if (eventToken == null) {
            logger.error("Adjust event without token won't be tracked. Trigger name: %s", trigger);
            return null;
        }
        return new AdjustEvent(eventToken);
    }
    
    // region ActivityLifecycleCallbacks

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Forwards every activity resume and pause to the SDK so that it can track when the
        // session is in the foreground.
        Adjust.onResume();
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        Adjust.onPause();
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    // endregion

    @Override
    public String getName() {
        // Returns the fixed name "Adjust" for this tracker.
        return "Adjust";
    }
}
