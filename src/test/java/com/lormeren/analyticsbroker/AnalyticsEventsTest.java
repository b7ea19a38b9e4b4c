/*
 * Drives triggers and an ad impression through the analytics broker under the server's US
 * configuration and checks the lines the Firebase and Adjust trackers log. It covers event names,
 * a counter shared by all events, experiment parameters, revenue fields, a counter rule that holds
 * an event back, and the deferred deeplink answer.
 */
package com.lormeren.analyticsbroker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lormeren.appengine.AppEngine;
import com.lormeren.appengine.TestHost;
import com.lormeren.appengine.eventdispatcher.EventDispatcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsEventsTest {

    @Rule
    public TestHost host = new TestHost("US");

    /**
     * Builds trigger data from alternating keys and values under the "analyticsbroker" key, so
     * data("level", "3") gives {analyticsbroker={level=3}}; an odd number of arguments throws.
     */
    private static Map<String, Object> data(String... keyValues) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) values.put(keyValues[i], keyValues[i + 1]);
        Map<String, Object> data = new HashMap<>();
        data.put("analyticsbroker", values);
        return data;
    }

    /**
     * True when one single message contains every part; parts spread over different messages do
     * not count.
     */
    private static boolean logged(String tag, String... parts) {
        for (String message : TestHost.logs(tag)) {
            boolean all = true;
            for (String part : parts) all &= message.contains(part);
            if (all) return true;
        }
        return false;
    }

    @Test
    public void triggersAndAdEventsBecomeTrackerEvents() throws Exception {
        // Set before start() so the later deeplink check has a link to report.
        System.setProperty("adjust.deferredDeeplink", "euchre://table/42");
        host.record("AppEngineEvent_InitializationComplete", "AnalyticsBrokerEvent_CheckDeferredDeeplinkResponse");
        host.start();
        // Also waits for the remote config, because the events below carry its variant name.
        TestHost.await(() -> host.count("AppEngineEvent_InitializationComplete") == 1
                && "control".equals(AppEngine.instance().getStringRemoteConfig("variant_name")));
        // the privacy diagnostics, after the privacy flow
        assertTrue(logged("Adjust", "tk_diagnostics", "gzc_event_name=privacy_config_load", "gzc_status=SUCCESS"));

        AppEngine.instance().executeTrigger("LevelComplete", data("level", "3"));
        // Adjust prefixes parameters with gzc_, and this first event carries counter 1.
        assertTrue(logged("Adjust", "tk_level_complete", "gzc_level=3", "gzc_event_counter=1",
                "gzc_experiment_name=default_experiment", "gzc_variant_name=control", "gzc_event_timestamp="));
        assertTrue(logged("FirebaseAnalytics", "logEvent LevelComplete", "level=3", "event_counter=1"));

        // analytics_event_name renames the event, and event_type revenue makes Adjust log price
        // and currency as revenue; the counter goes on to 2 across events.
        AppEngine.instance().executeTrigger("LevelComplete", data("analytics_event_name", "purchase",
                "event_type", "revenue", "currency", "USD", "item_price", "1.99", "order_id", "o-1"));
        assertTrue(logged("Adjust", "tk_purchase", "revenue=1.99 USD", "orderId=o-1", "gzc_event_counter=2"));

        AppEngine.instance().executeTrigger("MainMenu", null);
        // "{event_counter=3" shows the counter opening the parameters of an event sent with no
        // data.
        assertTrue(logged("FirebaseAnalytics", "logEvent MainMenu {event_counter=3"));

        Map<String, Object> impression = new HashMap<>();
        impression.put("ad_format", "interstitial");
        // An ad impression posted straight to the dispatcher is named after its ad_format for both
        // trackers.
        EventDispatcher.getInstance().postEvent("AdvertisingEvent_Impression", this, impression);
        assertTrue(logged("Adjust", "tk_ads_interstitial", "gzc_ad_format=interstitial"));
        assertTrue(logged("FirebaseAnalytics", "logEvent ads_impression_interstitial"));

        // a rule over the counter of GameOver holds Milestone back until two games were played
        AppEngine.instance().executeTrigger("Milestone", null);
        AppEngine.instance().executeTrigger("GameOver", null);
        AppEngine.instance().executeTrigger("Milestone", null);
        // One GameOver is not enough for the rule, so Milestone is not logged.
        assertTrue(!logged("Adjust", "tk_milestone"));
        AppEngine.instance().executeTrigger("GameOver", null);
        AppEngine.instance().executeTrigger("Milestone", null);
        // The second GameOver meets the rule, and Milestone reaches Adjust.
        assertTrue(logged("Adjust", "tk_milestone"));

        AppEngine.instance().executeTrigger("AnalyticsBroker_CheckDeferredDeeplink", null);
        // The answer's attributes map network names to their links.
        assertEquals("{adjust=euchre://table/42}",
                host.last("AnalyticsBrokerEvent_CheckDeferredDeeplinkResponse").getAttributes().toString());
    }
}
